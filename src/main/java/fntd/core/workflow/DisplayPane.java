/*
 * Panel of check boxes for choosing images, overlays and result tables, plus a contrast button.
 * updateStatus enables each box from the workflow's status bits. The image boxes depend on which
 * images exist, and the five tracking boxes depend on the tracked bit. getKey2 and getKey3 turn
 * the overlay check boxes into Overlays key strings.
 */
package fntd.core.workflow;

import fntd.core.display.Overlays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DisplayPane extends JPanel {

    public JCheckBox originalImageCheckBox = new JCheckBox("Original image");
    public JCheckBox backgroundImageCheckBox = new JCheckBox("Background image");
    public JCheckBox processedImageCheckBox = new JCheckBox("Processed image");
    
    public JCheckBox avgIntImgCheckBox = new JCheckBox("Average intensity image");
    public JCheckBox trackingOverlayCheckBox = new JCheckBox("Overlay tracks");
    public JCheckBox trackspotsCheckBox = new JCheckBox("Trackspots");
    public JCheckBox invalidTracksCheckBox = new JCheckBox("Show invalid tracks");
    public JCheckBox trackResultsCheckBox = new JCheckBox("Tracking results");
    public JCheckBox trackspotsResultsCheckBox = new JCheckBox("Trackspot results");

    JButton contrastButton = new JButton("Brightness & Contrast");


    public DisplayPane() {
    }

    /**
     * Enables the check boxes according to the status bits of the workflow.
     */
    public void updateStatus(FNTDworkflow wf, WorkflowDialog wd) {
        // The original image box also stays disabled when the dialog was opened from ImageJ, even
        // if the image exists.
        originalImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT)!=0 && !wd.fromImageJ);
        backgroundImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT)!=0);
        processedImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT)!=0);
        // The average intensity image has no bit of its own; it follows the processed image bit.
        avgIntImgCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT)!=0);

        // All five tracking boxes share the tracked bit, so they are enabled or disabled together.
        trackingOverlayCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED)!=0);
        trackspotsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED)!=0);
        invalidTracksCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED)!=0);
        trackResultsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED)!=0);
        trackspotsResultsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED)!=0);
    }

    public String getKey2() {
        // Chooses the Overlays key that also shows trackspots when that box is checked, otherwise
        // the tracks-only key.
        return (trackspotsCheckBox.isSelected() ? Overlays.TRACKS_TRACKSPOTS : Overlays.TRACKS_ONLY);
    }

    public String getKey3() {
       // Chooses the key that includes invalid tracks when that box is checked, otherwise the key
       // for valid tracks only.
       return (invalidTracksCheckBox.isSelected() ? Overlays.VALID_INVALID : Overlays.VALID);
    }

}
