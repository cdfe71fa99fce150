package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;

import ij.ImagePlus;
import ij.WindowManager;
import ij.measure.ResultsTable;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

/**
 * The workflow window: actions, display check boxes and exit buttons, and the image displays
 * and result tables it shows. WorkflowDialogFactory builds it.
 */
public class WorkflowDialog extends JFrame {

    /**
     * Start options of the window, a logical OR of these bits
     */
    public static final int
            START_NO_OPTIONS = 0,
            START_FROM_IMAGEJ = 1,
            START_SHOW_ORIGINAL_IMAGE = 2,
            START_SHOW_PROCESSED_IMAGE = 4,
            START_SHOW_TRACKS = 8,
            START_SHOW_TRACK_RESULTS = 16;

    public boolean fromImageJ;
    public int runNo = 0;

    FNTDworkflow wf;

    public ActionsPane actionsPane;
    public DisplayPane displayPane;
    public ButtonPane buttonPane;

    // image displays: original, background, processed and average intensity image
    public FNTDdisplay imgDisplay, bimgDisplay, nimgDisplay, avgImgDisplay;

    // result tables
    public ResultsTable trackspotsRawResults = new ResultsTable();
    public ResultsTable trackspotsResults = new ResultsTable();
    public ResultsTable tracksResults = new ResultsTable();

    WorkflowDialog(FNTDworkflow wf, boolean fromImageJ) {
        this.wf = wf;
        this.fromImageJ = fromImageJ;
    }

    /**
     * Enables the actions and the display check boxes by the status of the workflow.
     */
    public void updateStatus() {
        int status = wf.getStatus();
        boolean somethingToSave = (status & (FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT
                | FNTDworkflow.WORKFLOW_STATUS_TRACKED | FNTDworkflow.WORKFLOW_STATUS_EVALUATED)) != 0;
        actionsPane.processButton.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0);
        actionsPane.trackButton.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
        actionsPane.evaluateButton.setEnabled((status & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
        actionsPane.saveButton.setEnabled(somethingToSave);
        buttonPane.saveAndExitButton.setEnabled(somethingToSave);
        displayPane.updateStatus(wf, this);
    }

    /**
     * Shows the original image. In ImageJ it is ImageJ's own image window, which stays as it is.
     *
     * @param update  if true, the display is made anew from the workflow's image
     * @param show    if true, the image is shown
     * @param toFront if true, the image window is brought to the front
     */
    public void displayOriginalImage(boolean update, boolean show, boolean toFront) {
        if (fromImageJ)
            return;
        if (update)
            imgDisplay = makeDisplay(imgDisplay, wf.getOriginalImage(), false);
        // its check box has an action listener: ticking it here shows nothing twice
        if (show)
            displayPane.originalImageCheckBox.setSelected(true);
        showDisplay(imgDisplay, displayPane.originalImageCheckBox, show, toFront);
    }

    public void displayBackgroundImage(boolean update, boolean show, boolean toFront) {
        if (update)
            bimgDisplay = makeDisplay(bimgDisplay, wf.getBackgroundImage(), false);
        showDisplay(bimgDisplay, displayPane.backgroundImageCheckBox, show, toFront);
    }

    public void displayProcessedImage(boolean update, boolean show, boolean toFront) {
        if (update)
            nimgDisplay = makeDisplay(nimgDisplay, wf.getProcessedImage(), false);
        showDisplay(nimgDisplay, displayPane.processedImageCheckBox, show, toFront);
    }

    public void displayAvgIntImage(boolean update, boolean show, boolean toFront) {
        if (update)
            avgImgDisplay = makeDisplay(avgImgDisplay, wf.avgImg, true);
        showDisplay(avgImgDisplay, displayPane.avgIntImgCheckBox, show, toFront);
    }

    public void hideOriginalImage() {
        hideDisplay(imgDisplay);
    }

    public void hideBackgroundImage() {
        hideDisplay(bimgDisplay);
    }

    public void hideProcessedImage() {
        hideDisplay(nimgDisplay);
    }

    public void hideAvgIntImage() {
        hideDisplay(avgImgDisplay);
    }

    /**
     * Ticks the display check boxes that the START_SHOW_* flags name.
     *
     * @param flags a logical OR of the START_* flags
     */
    public void processStartOptions(int flags) {
        if ((flags & START_SHOW_ORIGINAL_IMAGE) != 0)
            tick(displayPane.originalImageCheckBox);
        if ((flags & START_SHOW_PROCESSED_IMAGE) != 0)
            tick(displayPane.processedImageCheckBox);
        if ((flags & START_SHOW_TRACKS) != 0)
            tick(displayPane.trackingOverlayCheckBox);
        if ((flags & START_SHOW_TRACK_RESULTS) != 0)
            tick(displayPane.trackResultsCheckBox);
    }

    /**
     * Closes the window with the tracks list; outside ImageJ also the images and tables
     * shown from here.
     */
    @Override
    public void dispose() {
        if (wf.ted != null)
            wf.ted.dispose();
        if (!fromImageJ)
            WindowManager.closeAllWindows();
        super.dispose();
    }

    /**
     * A new display of image with the overlays of the old one
     */
    private FNTDdisplay makeDisplay(FNTDdisplay old, ImagePlus image, boolean isAverageImage) {
        // a window still showing a former image goes
        if (old != null && old.img != image)
            old.hide();
        // the processed images still have the display range of the original one
        image.resetDisplayRange();
        FNTDdisplay display = new FNTDdisplay(image, isAverageImage);
        if (old != null && old.hasOverlays())
            display.setOverlays(old.theOverlays, displayPane.getKey2(), displayPane.getKey3());
        return display;
    }

    private void showDisplay(FNTDdisplay display, JCheckBox checkBox, boolean show, boolean toFront) {
        if (show) {
            display.showOverlay(displayPane.trackingOverlayCheckBox.isSelected());
            display.show(checkBox);
        }
        if (toFront)
            display.toFront();
    }

    private void hideDisplay(FNTDdisplay display) {
        if (display != null)
            display.hide();
    }

    private static void tick(JCheckBox checkBox) {
        if (!checkBox.isSelected())
            checkBox.doClick();
    }
}
