package fntd.core.workflow;

import fntd.core.display.Overlays;
import fntd.core.io.FNTDresultsReader;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.misc.ImageIntensityAverager;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TracksEditDialog;
import fntd.core.tracking.TracksEditDialogFactory;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.BackgroundSubtractor;
import fntd.core.workflow.workers.FNTDswingWorker;
import fntd.core.workflow.workers.ImagePreProcessor;
import fntd.core.workflow.workers.OverlayCreator;
import fntd.core.workflow.workers.TrackEvaluator;
import fntd.core.workflow.workers.TrackProcessor;

import ij.ImagePlus;
import ij.io.SaveDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * A class that takes care of the entire FNTD workflow incuding GUI-related stuff.
 * The non-GUI workflow can also be started with this class using the
 * startWithoutGUI() method
 *
 */
public class FNTDworkflow {

  /**
   *
   * Possible FNTD workflow status
   *
   */
  public static final int
          WORKFLOW_STATUS_EMPTY = 0,
          WORKFLOW_STATUS_OPTIONS_PRESENT = 1,
          WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT = 2,
          WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT = 4,
          WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT = 8,
          WORKFLOW_STATUS_TRACKED = 16,
          WORKFLOW_STATUS_EVALUATED = 32;

  int status = WORKFLOW_STATUS_EMPTY;         // initial status

  String sampleID = "";                       // sample ID

  FNTDoptions options = null;

  // image data
  ImagePlus  img = null;                      // original image
  ImagePlus pimg = null;                      // image after pre-processing
  ImagePlus bimg = null;                      // background image
  ImagePlus nimg = null;                      // final image
  ImagePlus avgImg = null;                    // average intensity image

  Overlays overlays = null;
  Overlays averagedImageOverlays = null;

  // results objects
  FNTDtrackSpots ft;
  TrackspotResults dfTrackspotsRaw;
  TrackspotResults dfTrackspots;
  TrackResults dfTracks;

  // graphical components
  WorkflowDialog mainDialog;
  ProgressCommunicator pc;
  TracksEditDialog ted;

  // workers
  ImagePreProcessor ipp;
  BackgroundSubtractor bs;
  TrackProcessor tp;
  OverlayCreator oc;
  TrackEvaluator te;

  // result readers and writers
  FNTDresultsReader rr;
  FNTDresultsWriter rw;

  /**
   *
   * Creates a FNTDworkflow object that contains an image with option
   * settings and no results, ready for pre-processing. This constructor
   * does not open a GUI.
   *
   * @param sampleID      the ID of the sample, e.g., derived from the image file name
   * @param options       the FNTDoptions object after initialization
   * @param img           the ImagePlus object containing the image
   */
  public FNTDworkflow(String sampleID, FNTDoptions options, ImagePlus img) {
    this.sampleID = sampleID;
    this.img = img;
    this.options = new FNTDoptions(options);
    this.status = WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT | WORKFLOW_STATUS_OPTIONS_PRESENT;
  }

  /**
   * Creates a FNTDworkflow object from an *.fntd result file. This constructor
   * returns immediately; the result file is loaded in the background.
   * The GUI is started after loading if requested.
   *
   * @param fileName        the file name of the *.fntd file to open
   * @param startGUI        if true, a GUI is started
   * @param fromImageJ      whether or not we are running in ImageJ
   */
  public FNTDworkflow(String fileName, boolean startGUI, boolean fromImageJ) {
    FNTDoutput.message("Loading results: " + fileName, 0);
    rr = new FNTDresultsReader(fileName);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Loading results...", mainDialog,
            rr);
    rr.addPropertyChangeListener(
            new RRPropertyChangeListener(startGUI, fromImageJ, mainDialog, this, pc, rr));
    rr.execute();
  }

  /**
   * Creates a FNTDworkflow object from file. This constructor assumes
   * that results are already present and reads and assigns them where request.
   *
   * @param sampleID          the ID of the sample, e.g., from file name
   * @param imageFilePath     the path and file name with the image of interest
   * @param optionsFilePath   the path and file name of the fntd.opt options file
   * @param resultsFilePath   the file names of the three result tables without the
   *                          _TrackspotsRaw.csv, _Trackspots.csv, and
   *                          _Tracks.csv file specifiers
   * @param startGUI          if true, a GUI is started
   * @param fromImageJ        if true, we run with ImageJ
   */
  public FNTDworkflow(String sampleID,
          String imageFilePath, String optionsFilePath, String resultsFilePath,
          boolean startGUI, boolean fromImageJ) {

    this.sampleID = sampleID;

    int startUpOptions = fromImageJ ? WorkflowDialog.START_FROM_IMAGEJ : WorkflowDialog.START_NO_OPTIONS;

    // reading image
    try {
      FNTDoutput.message("### Reading image...", 0);
      nimg = OpenImage.open(imageFilePath);
      img = nimg;
      status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
      startUpOptions |= WorkflowDialog.START_SHOW_PROCESSED_IMAGE;
    }
    catch (Exception ex) {
      FNTDoutput.error("Cannot open image (wrong file name?).");
    }

    // reading options
    try {
      options = new FNTDoptions(optionsFilePath);
      status |= WORKFLOW_STATUS_OPTIONS_PRESENT;
    }
    catch (IOException ex) {
      FNTDoutput.error("Cannot open options (wrong file name?).");
    }

    // reading results
    try {
      FNTDoutput.message("\n### Reading results...", 0);

      FNTDoutput.updateProgress(0.0);
      dfTrackspotsRaw = new TrackspotResults(resultsFilePath+FNTDresultsWriter.FILE_ENDING_TRACKSPOT_RESULTS_RAW, options);
      FNTDoutput.updateProgress(0.33);
      dfTrackspots = new TrackspotResults(resultsFilePath+FNTDresultsWriter.FILE_ENDING_TRACKSPOT_RESULTS, options);
      FNTDoutput.updateProgress(0.66);
      dfTracks = new TrackResults(resultsFilePath+FNTDresultsWriter.FILE_ENDING_TRACK_RESULTS, options);
      startUpOptions |= WorkflowDialog.START_SHOW_TRACK_RESULTS | WorkflowDialog.START_SHOW_TRACKS;
      FNTDoutput.finishProgress();
    }
    catch (Exception  ex) {
      FNTDoutput.error("Cannot open results (wrong file name or file(s) missing?).");
    }

    status |= WORKFLOW_STATUS_TRACKED | WORKFLOW_STATUS_EVALUATED;

    if (startGUI) {
      try {
        startWithGUI(startUpOptions);
      }
      catch (InterruptedException ex) {
        Logger.getLogger(FNTDworkflow.class.getName()).log(
                Level.SEVERE, null, ex);
      }
    }
  }

  // ***************************************************************************
  // ***************************************************************************
  // Private utility functions

  void createAverageIntensityImage() {
    avgImg = ImageIntensityAverager.getImage(getProcessedImage());
  }

  /**
   *
   * Adds all result tables to the GUI (no image display).
   * This function is mostly useful if updating the GUI
   *
   * @param rawOnly If true, only fills in the raw trackspot table
   */
  public void fillResultsTables(boolean rawOnly) {
    dfTrackspotsRaw.getProperties();
    mainDialog.trackspotsRawResults = dfTrackspotsRaw.getResultsTable();
    mainDialog.tracksResults = dfTracks.getResultsTable();
    if (rawOnly)
      return;
    mainDialog.trackspotsResults = dfTrackspots.getResultsTable();
  }

  // ***************************************************************************
  // ***************************************************************************
  // Methods to retrieve data

  /**
   * Returns the sample ID of this workflow
   *
   * @return the sample ID
   */
  public String getSampleID() {
    return sampleID;
  }

  /**
   * Returns status the workflow
   *
   * @return status of the workflow, a combination of the FNTDworkflow.WORKFLOW_STATUS_* constants
   */
  public int getStatus() {
    return status;
  }

  /**
   * Returns options of the workflow
   *
   * @return FNTDoptions object of the workflow
   */
  public FNTDoptions getOptions() {
    return options;
  }

  /**
   * Sets the FNTDoptions object of the workflow. Call this if options have been changed
   * after starting the workflow
   *
   */
  public void setOptions(FNTDoptions newOptions) {
    this.options = newOptions;
  }

  /**
   * Returns the original image in this workflow
   *
   * @return the original image, null if not yet present
   */
  public ImagePlus getOriginalImage() {
    return this.img;
  }

  /**
   * Returns the processed image in this workflow
   *
   * @return the processed image, null if not yet present
   */
  public ImagePlus getProcessedImage() {
    return this.nimg;
  }

  /**
   * Returns the background image in this workflow
   *
   * @return the background image, null if not yet present
   */
  public ImagePlus getBackgroundImage() {
    return this.bimg;
  }


  /**
   * Returns the trackspot results
   *
   * @return the trackspot results
   */
  public TrackspotResults getTrackspotResults() {
    return dfTrackspots;
  }

  /**
   * Returns the raw trackspot results
   *
   * @return the raw trackspot results
   */
  public TrackspotResults getTrackspotResultsRaw() {
    return dfTrackspotsRaw;
  }

  /**
   * Returns the track results
   *
   * @return the track results
   */
  public TrackResults getTrackResults() {
    return dfTracks;
  }

  public void startWithoutGUI() throws IOException, InterruptedException, Exception {

    // launch the subsequent actions as soon as the current one is finished

    // run image pre-processing
    currentActionfinished = false;
    runProcessImage();
    while(!curActionIsFinished()) {
      Thread.sleep(100);
    }

    // subtract background
    currentActionfinished = false;
    runSubtractBackground(pimg);
    while(!curActionIsFinished()) {
      Thread.sleep(100);
    }

    // do tracking
    currentActionfinished = false;
    runTracking(false, false);
    while(!curActionIsFinished()) {
      Thread.sleep(100);
    }

    // evaluate  trackspots (real results at this point)
    currentActionfinished = false;
    runEvaluation();
    while(!curActionIsFinished()) {
      Thread.sleep(100);
    }
  }


  /**
   *
   * Starts the GUI.
   *
   * @param wdStartOptions the initial startup options of the WorkflowDialog - must
   *                       be a logical OR combination of the START_* flags in the WorkflowDialog class
   * @return               always false
   */
  public boolean startWithGUI(int wdStartOptions) throws InterruptedException {

    boolean fromImageJ = (wdStartOptions & WorkflowDialog.START_FROM_IMAGEJ) != 0;
    mainDialog = new WorkflowDialogFactory().workflowDialog(this, fromImageJ);

    // this populates the displays with images
    if ((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0)
      mainDialog.displayOriginalImage(true, true, true);
    if ((status & WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0)
      mainDialog.displayBackgroundImage(true, false, false);
    if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0) {
      mainDialog.displayProcessedImage(true, false, false);
      createAverageIntensityImage();
      mainDialog.displayAvgIntImage(true, false, false);
    }
    if (((status & WORKFLOW_STATUS_TRACKED) != 0) && ((status & WORKFLOW_STATUS_EVALUATED) == 0))
      fillResultsTables(true);
    if ((status & WORKFLOW_STATUS_EVALUATED) != 0)
      fillResultsTables(false);
    mainDialog.setVisible(true);

    // overlays: if tracks are present, create and display overlays for them
    if ((status & WORKFLOW_STATUS_TRACKED) != 0) {
      oc = new OverlayCreator(dfTrackspotsRaw);
      pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...",
              mainDialog, oc);
      oc.addPropertyChangeListener(
              new OCPropertyChangeListener(true, wdStartOptions, mainDialog, this, pc, oc));
      oc.execute();
    }
    return false;
  }

  /**
   *
   * Opens a thread to process the input image using the options provided.
   * This proceeds as follows:
   *
   * - an ImagePreProcessor swing worker is launched
   * - when done, its listener stores the pre-processed image
   * - if a GUI is present, runSubtractBackground() is then called to
   *   subtract the background automatically
   *
   */
  public void runProcessImage() {

    if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0)
      FNTDoutput.warning("Previously processed image will be overriden.");

    if ((status & WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) == 0)
      FNTDoutput.error("Cannot pre-process image: no (original) image present.");

    if ((status & WORKFLOW_STATUS_OPTIONS_PRESENT) == 0)
      FNTDoutput.error("Cannot pre-process image: no options present.");

    ipp = new ImagePreProcessor(img, options);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Processing image...", mainDialog,
            ipp);
    ipp.addPropertyChangeListener(new IPPPropertyChangeListener(mainDialog, this, pc, ipp));
    ipp.execute();
  }

  /**
   *
   * Subtracts the background of the image provided as a parameter.
   *
   *
   * @param  theImage  the image for which we want to subtract the background
   */
  public void runSubtractBackground(ImagePlus theImage) throws InterruptedException {

    bs = new BackgroundSubtractor(theImage, options);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Processing image...", mainDialog,
            bs);
    bs.addPropertyChangeListener(new BSPropertyChangeListener(mainDialog, this, pc, bs));
    bs.execute();
  }

  /**
   *
   * Opens a thread to track image spots
   *
   * This proceeds as follows:
   *
   * - a FNTDswingWorker object for track processing is launched
   *
   */
  public void runTracking(boolean createOverlays, boolean addOverlays) throws InterruptedException, Exception {

    if ((status & WORKFLOW_STATUS_TRACKED) != 0)
      FNTDoutput.warning("Overriding previous tracking data.");

    if ((status & WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0)
      FNTDoutput.error("Cannot track: no processed image present");

    if ((status & WORKFLOW_STATUS_OPTIONS_PRESENT) == 0) {
      FNTDoutput.error("Cannot track: no options present");
    }

    tp = new TrackProcessor(nimg, options);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Identifying tracks...",
            mainDialog, tp);
    tp.addPropertyChangeListener(
            new TPPropertyChangeListener(createOverlays, addOverlays, mainDialog, this, pc, tp));
    tp.execute();
  }


  /**
   *
   * Launches the OverlayCreator swing worker
   *
   * @param  addOverlays   if true, the overlays are also set in the image displays
   *                       of the current WorkflowDialog (which should be opened)
   * @param startUpOptions the startup options for the WorkflowDialog
   */
  public void runOverlayCreation(boolean addOverlays, int startUpOptions) {

    if ((status & WORKFLOW_STATUS_TRACKED) == 0)
      FNTDoutput.error("No track information.");

    // normal overlays
    oc = new OverlayCreator(dfTrackspotsRaw);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Creating overlays...", mainDialog,
            oc);
    oc.addPropertyChangeListener(new OCPropertyChangeListener(addOverlays,
            startUpOptions, mainDialog, this, pc, oc));
    oc.execute();
  }

  /**
   *
   * Launches the TrackEvaluator swing worker
   *
   */
  public void runEvaluation() throws InterruptedException, IOException {

    if ((status & WORKFLOW_STATUS_TRACKED) == 0)
      FNTDoutput.error("No tracking data present, cannot evaluate.");

    if ((status & WORKFLOW_STATUS_EVALUATED) != 0)
      FNTDoutput.warning("Overriding previous tracking data.");

    if (ft == null && dfTrackspotsRaw != null)
      te = new TrackEvaluator(dfTrackspotsRaw, options, img, bimg, nimg);
    else
      te = new TrackEvaluator(ft, options, img, bimg, nimg);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Evaluating tracks...",
            mainDialog, te);
    te.addPropertyChangeListener(new TEPropertyChangeListener(mainDialog, this, pc, te));
    te.execute();
  }

  public void runSaveResults(boolean exitAfter) {
    SaveDialog sd = new SaveDialog("Save results file",
            getSampleID(),
            ".fntd");
    // dialog was cancelled
    if (sd.getFileName() == null)
      return;
    String fullPath = Paths.get(sd.getDirectory(), sd.getFileName()).toAbsolutePath().toString();
    FNTDoutput.message("Saving options to: " + fullPath, 0);
    rw = new FNTDresultsWriter(this, fullPath);
    pc = new ProgressCommunicatorFactory().progressCommunicator("Saving results...",
            mainDialog, rw);
    rw.addPropertyChangeListener(
            new RWPropertyChangeListener(exitAfter, mainDialog, this, pc, rw));
    rw.execute();
  }

  /**
   *
   * Returns the FNTDtrackSpots object of the workflow
   *
   */
  public FNTDtrackSpots getTrackspots() {
    return this.ft;
  }

  // ***************************************************************************
  // ***************************************************************************
  // PropertyChangeListeners to get results whenever a worker is done

  /**
   *
   * PropertyChangeListener for ImagePreProcessor swing worker
   *
   */
  class IPPPropertyChangeListener extends WorkflowProperyChangeListener {

    public IPPPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc,
            FNTDswingWorker sw) {
      super(wd, wf, pc, sw);
    }

    @Override
    public void doneAction() {

      // set new processed image
      pimg = ipp.getProcessedImage();

      // with a GUI, background subtraction follows directly
      if (mainDialog != null)
        try {
          runSubtractBackground(pimg);
        }
        catch (InterruptedException ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(
                  Level.SEVERE, null, ex);
        }
    }
  }

  /**
   *
   * PropertyChangeListener for BackgroundSubtractor swing worker
   *
   */
  class BSPropertyChangeListener extends WorkflowProperyChangeListener {

    public BSPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf,
            ProgressCommunicator pc, FNTDswingWorker sw) {
      super(wd, wf, pc, sw);
    }

    @Override
    public void doneAction() {

      nimg = bs.getProcessedImage();
      bimg = bs.getBackgroundImage();

      // in any case, we now have an average and processed intensity image
      createAverageIntensityImage();
      status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
      status |= WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT;

      if (mainDialog != null) {
        mainDialog.runNo++;
        mainDialog.updateStatus();
        mainDialog.displayOriginalImage(true, false, false);
        mainDialog.displayBackgroundImage(true, false, false);
        mainDialog.displayProcessedImage(true, false, false);
        mainDialog.displayAvgIntImage(true, false, false);
        if (!mainDialog.displayPane.processedImageCheckBox.isSelected())
          mainDialog.displayPane.processedImageCheckBox.doClick();
      }

      // the pre-processed image is no longer needed
      pimg = null;
    }
  }

  /**
   *
   * PropertyChangeListener for TrackProcessor swing worker
   *
   */
  class TPPropertyChangeListener extends WorkflowProperyChangeListener {

    final boolean createOverlays;
    final boolean addOverlays;


    public TPPropertyChangeListener(boolean createOverlays, boolean addOverlays,
            WorkflowDialog wd, FNTDworkflow wf,
            ProgressCommunicator pc, FNTDswingWorker sw) {
      super(wd, wf, pc, sw);
      this.createOverlays = createOverlays;
      this.addOverlays = addOverlays;
    }

    @Override
    public void doneAction() {

      // get final tracks
      ft = tp.getResultingTracks();

      // fill in rough data
      if (mainDialog != null)
        try {
          dfTrackspotsRaw = new TrackspotResults(ft, options , null, null, null);
          dfTracks = new TrackResults(new TrackspotResults(dfTrackspotsRaw, true),options);

          // add tracks for editing
          ted = new TracksEditDialogFactory().tracksEditDialog(wf, wd);

          // add editable tracks
          ted.addTracks(ft, 0, 0, true);
          ted.setVisible(true);

        }
        catch (InterruptedException ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(
                  Level.SEVERE, null, ex);
        }

      // set flags
      status |= WORKFLOW_STATUS_TRACKED;

      // update GUI (if present)
      if (mainDialog != null) {
        fillResultsTables(true);
        mainDialog.updateStatus();
        if (!mainDialog.displayPane.processedImageCheckBox.isSelected())
          mainDialog.displayPane.processedImageCheckBox.doClick();
      }

      // the rest is done by the overlay creation swingworker
      if (createOverlays) {
        oc = new OverlayCreator(dfTrackspotsRaw);
        pc = new ProgressCommunicatorFactory().progressCommunicator("Creating Overlays...",
                mainDialog, oc);
        oc.addPropertyChangeListener(
                new OCPropertyChangeListener(addOverlays, WorkflowDialog.START_NO_OPTIONS, mainDialog, wf, pc, oc));
        oc.execute();
      }
    }
  }

  /**
   *
   * PropertyChangeListener for OverlayCreator swing worker
   *
   */
  class OCPropertyChangeListener extends WorkflowProperyChangeListener {

    final boolean addOverlays;
    final int startUpOptions;

    public OCPropertyChangeListener(boolean addOverlays, int startUpOptions,
            WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw) {
      super(wd, wf, pc, sw);
      this.addOverlays = addOverlays;
      this.startUpOptions = startUpOptions;
    }

    @Override
    public void doneAction() {

      // get results
      overlays = oc.getOverlays();

      // add to the display
      if (addOverlays) {

        if ((mainDialog.imgDisplay != null) && (!mainDialog.fromImageJ))
          mainDialog.imgDisplay.setOverlays(overlays,
                  mainDialog.displayPane.getKey2(),
                  mainDialog.displayPane.getKey3());

        if (mainDialog.bimgDisplay != null)
          mainDialog.bimgDisplay.setOverlays(overlays,
                  mainDialog.displayPane.getKey2(),
                  mainDialog.displayPane.getKey3());

        if (mainDialog.nimgDisplay != null)
          mainDialog.nimgDisplay.setOverlays(overlays,
                  mainDialog.displayPane.getKey2(),
                  mainDialog.displayPane.getKey3());

        if (mainDialog.avgImgDisplay != null)
          mainDialog.avgImgDisplay.setOverlays(overlays,
                  mainDialog.displayPane.getKey2(),
                  mainDialog.displayPane.getKey3());

        if (!mainDialog.displayPane.trackingOverlayCheckBox.isSelected())
          mainDialog.displayPane.trackingOverlayCheckBox.doClick();
      }

      mainDialog.processStartOptions(startUpOptions);
    }
  }

  /**
   *
   * PropertyChangeListener for TrackEvaluator swing worker
   *
   */
  class TEPropertyChangeListener extends WorkflowProperyChangeListener {

    public TEPropertyChangeListener(WorkflowDialog wd, FNTDworkflow wf,
            ProgressCommunicator pc, FNTDswingWorker sw) {
      super(wd, wf, pc, sw);
    }

    @Override
    public void doneAction() {

      // now the data is definitely evaluated and ready for display
      status |= WORKFLOW_STATUS_EVALUATED;

      // retrieve dataframes
      dfTrackspotsRaw = te.getdfTrackspotsRaw();
      dfTrackspots = te.getdfTrackspots();
      dfTracks = te.getdfTracks();

      if (mainDialog != null) {
        // update result tables
        fillResultsTables(false);

        mainDialog.updateStatus();

        // a table already shown is closed first, so that the new results are shown
        if (mainDialog.displayPane.trackResultsCheckBox.isSelected())
          mainDialog.displayPane.trackResultsCheckBox.doClick();
        mainDialog.displayPane.trackResultsCheckBox.doClick();
      }
      else {
        currentActionfinished = true;
      }
    }
  }

  public class RWPropertyChangeListener extends WorkflowProperyChangeListener {

    boolean exitAfter;

    public RWPropertyChangeListener(boolean exitAfter, WorkflowDialog wd, FNTDworkflow wf,
            ProgressCommunicator pc, FNTDswingWorker sw) {
      super(wd, wf, pc, sw);
      this.exitAfter = exitAfter;
    }

    @Override
    public void doneAction() {
      if (exitAfter)
        wd.dispose();
    }
  }

  public class RRPropertyChangeListener extends WorkflowProperyChangeListener {

    boolean startGUI;
    int startUpOptions;

    public RRPropertyChangeListener(boolean startGUI, boolean fromImageJ, WorkflowDialog wd, FNTDworkflow wf,
            ProgressCommunicator pc, FNTDswingWorker sw) {
      super(wd, wf, pc, sw);
      this.startGUI = startGUI;
      startUpOptions = fromImageJ ? WorkflowDialog.START_FROM_IMAGEJ : WorkflowDialog.START_NO_OPTIONS;

    }

    @Override
    public void doneAction() {

      status = WORKFLOW_STATUS_EMPTY;

      // sample ID
      sampleID = rr.getSampleID();

      // get image - either the original or the processed image, if present
      switch (rr.getImageStatus()) {
        case FNTDresultsWriter.IMAGE_STATUS_ORIGINAL:
          img = rr.getImage();
          status |= WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT;
          startUpOptions |= WorkflowDialog.START_SHOW_ORIGINAL_IMAGE;
          break;
        case FNTDresultsWriter.IMAGE_STATUS_PROCESSED:
          nimg = rr.getImage();
          status |= WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT;
          startUpOptions |= WorkflowDialog.START_SHOW_PROCESSED_IMAGE;
          break;
        case FNTDresultsWriter.IMAGE_STATUS_NONE:
        default:
          break;
      }
      // get options
      options = rr.getOptions();
      if (options != null)
        status |= WORKFLOW_STATUS_OPTIONS_PRESENT;

      // get raw tracks - if present, this is important: they are our tracks
      ft = rr.getTrackspots();
      if (ft != null) {
        status |= WORKFLOW_STATUS_TRACKED;
        startUpOptions |= WorkflowDialog.START_SHOW_TRACKS;
      }

      // get result tables - if present, this is important: they are our result dataframes
      dfTrackspotsRaw = rr.getTrackspotsResultsRaw();
      dfTrackspots = rr.getTrackspotsResults();
      dfTracks = rr.getTracksResults();
      if ((dfTrackspotsRaw != null) && (dfTrackspots != null) && (dfTracks != null)) {
        status |= WORKFLOW_STATUS_TRACKED | WORKFLOW_STATUS_EVALUATED;
        startUpOptions |= WorkflowDialog.START_SHOW_TRACK_RESULTS | WorkflowDialog.START_SHOW_TRACKS;
      }

      if (startGUI) {
        try {
          startWithGUI(startUpOptions);
        }
        catch (InterruptedException ex) {
          Logger.getLogger(FNTDworkflow.class.getName()).log(
                  Level.SEVERE, null, ex);
        }
      }
    }
  }


  // ***************************************************************************
  // ***************************************************************************
  // Some flags to help dealing with the non-GUI variant

  volatile boolean currentActionfinished = false;

  public boolean curActionIsFinished(){
    return currentActionfinished;
  }
}
