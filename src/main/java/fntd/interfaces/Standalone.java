/*
 * Parses the command line with picocli and runs one of six subcommands, each a Callable whose call
 * method does the work once its option fields are filled in. process loads a TIFF and an XML
 * options file, runs the workflow with or without the GUI, and writes results named after the
 * sample ID. view and unpack read earlier results, subset cuts frames out of an image, and
 * defaultOptions and editOptions write options files. Every subcommand starts by printing the
 * version statement.
 */
package fntd.interfaces;

import fntd.About;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.io.OpenImage;
import fntd.core.io.SaveImage;
import fntd.core.misc.SubstackExtractor;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import ij.ImagePlus;

import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.BasicConfigurator;

import picocli.CommandLine;

/**
 * Command-line interface for standalone use of FNTD.
 * Subcommands are used for different operation, such as (1) process image, (2) unpack files, (3) edit options.
 */
@CommandLine.Command(name = "java -jar FNTD.jar", description = "Invokes FNTD standalone application", subcommands = {
        Standalone.Process.class, Standalone.View.class, Standalone.Unpack.class, Standalone.Subset.class,
        Standalone.EditOptions.class, Standalone.DefaultOptions.class })
public class Standalone implements Callable<Void> {

    // With usageHelp set, picocli prints the usage text when -h is given instead of running a
    // command.
    @CommandLine.Option(names = { "-h", "--help" }, usageHelp = true, description = "display this help message")
    boolean usageHelpRequested;

    public static void main(String[] args) {
        CommandLine commandline = new CommandLine(new Standalone());
        // RunLast calls the most specific command parsed, so a subcommand's call runs instead of
        // Standalone.call; parse errors go to System.err.
        commandline.parseWithHandler(new CommandLine.RunLast(), System.err, args);

    }

    @Override
    public Void call() {
        // Reached only when no subcommand was given.
        System.out.println("No command given... please use --help to display options.");
        return null;
    }

    /* Process an image */
    @CommandLine.Command(name = "process", sortOptions = false, headerHeading = "Usage:%n%n", synopsisHeading = "%n", descriptionHeading = "%nDescription:%n%n", parameterListHeading = "%nParameters:%n", optionListHeading = "%nOptions:%n", header = "Process FNTD image", description = "This command triggers the identification and evaluation of ion tracks in the given"
            + "image (2D-4D hyperstack) according to the options specified in an XML file.")
    static class Process implements Callable<Void> {

        /**
         * Prefix of every output file name, written relative to the working directory: S1 gives
         * S1_Tracks.csv or S1.fntd.
         */
        @CommandLine.Option(names = { "-s", "--sampleID" }, required = true, description = "Sample ID")
        private String sampleID;

        @CommandLine.Option(names = { "-i", "--image" }, required = true, description = "Input image file path (Tiff)")
        private String imageFilePath;
        
        @CommandLine.Option(names = { "-o", "--options" }, required = true, description = "Options file path")
        private String optionsFilePath;
        
        /**
         * With arity 0..1 the flag may stand alone or take an explicit true or false value.
         */
        @CommandLine.Option(names = { "-u", "--unpacked" }, arity = "0..1", description = "Write unpacked results (i.e. human-readable csv files instead of binary fntd file).")
        private boolean unpacked;
        
        /**
         * Also produces the CSV output of -u; see the checks in call.
         */
        @CommandLine.Option(names = { "-U", "--unpackedAll" }, arity = "0..1", description = "Write unpacked results PLUS processed image (as TIFF).")
        private boolean unpackedAll;
        
        @CommandLine.Option(names = { "-x", "--interactive" }, arity = "0..1", description = "Run with GUI.")
        private boolean interactive;        
        
        
        @Override
        public Void call() throws Exception {
            About.printVersionStatement();
            BasicConfigurator.configure(); // Set up a simple configuration that logs on the console.
            FNTDoutput.startMessage("Loading image...");
            ImagePlus imp = OpenImage.open(imageFilePath);
            FNTDoutput.finishMessage(false);
            
            // Options are read from the XML file given with -o.
            FNTDoptions options = new FNTDoptions(optionsFilePath);
            // Built the same way for interactive and batch runs; only the start method differs.
            FNTDworkflow wf = new FNTDworkflow(sampleID, options, imp );
            
            if (interactive)
            {
                // Start GUI
                wf.startWithGUI(WorkflowDialog.START_SHOW_ORIGINAL_IMAGE);
            }
            else
            {
                // Start Process
                wf.startWithoutGUI();
                
                // Write Output
                if (unpacked || unpackedAll)
                {
                    // Human readable
                    wf.getTrackspotResultsRaw().saveToCSV(sampleID + FNTDresultsWriter.FILE_ENDING_TRACKSPOT_RESULTS_RAW);
                    wf.getTrackspotResults().saveToCSV(sampleID + FNTDresultsWriter.FILE_ENDING_TRACKSPOT_RESULTS);
                    wf.getTrackResults().saveToCSV(sampleID + FNTDresultsWriter.FILE_ENDING_TRACK_RESULTS);
                }
                // The TIFF is written only with -U, on top of the CSV files written above.
                if (unpackedAll)
                {
                    // Image
                    SaveImage.saveTIFF(wf.getProcessedImage(), sampleID + FNTDresultsWriter.FILE_ENDING_PROCESSED_IMAGE);
                }

                // The binary .fntd file is written only when neither unpacked option is set, so -u
                // or -U replace it rather than add to it.
                if (!unpacked && !unpackedAll)
                {
                    // Machine-readable
                    FNTDresultsWriter rw = new FNTDresultsWriter(wf, sampleID + ".fntd");
                    // doInBackground is called directly, so writing happens on the current thread
                    // and call returns only after it.
                    rw.doInBackground();
                }
            }
            return null;
        }
    }

    /* View output */
    @CommandLine.Command(name = "view", description = "View results of FNTD processing. Either a single fntd file or the unpacked, "
                            + "human-readable files can be given (must be all of them in the latter case)", 
                                headerHeading = "Demonstration Usage:%n%n")
    static class View implements Callable<Void> {

        /**
         * When given, this single file is used and the four alternative options are ignored.
         */
        @CommandLine.Option(names = { "-f", "--fntd" }, description = "FNTD file path. This option is preferrable for simplicity (one file only) and speed reasons.")
        private String fntdFilePath;
        
        @CommandLine.Option(names = { "-s", "--sampleID" }, description = "(alternatively) Sample ID")
        private String sampleID;

        @CommandLine.Option(names = { "-i", "--image" }, description = "(alternatively) Image file path. Image file to be read can be both the original or the processed one.")
        private String imageFilePath;
        
        @CommandLine.Option(names = { "-o", "--options" }, description = "(alternatively) Options file path.")
        private String optionsFilePath;
        
        @CommandLine.Option(names = { "-r", "--results" }, description = "(alternatively) Results file path - ONLY the first part up to underscore character,"
                        +"\"_TrackResults.csv\", \"TrackspotResults.csv\", and \"TrackspotResultsRaw.csv\" will be added.")
        private String resultsFilePath;
        
        @Override
        public Void call() throws Exception {
            About.printVersionStatement();

            FNTDworkflow wf = null;
            // The fntd path takes precedence over the four separate inputs.
            if (fntdFilePath != null)
            {
                wf = new FNTDworkflow(fntdFilePath, true, false);
            }
            else
            {
                // All four alternatives are needed together; if any is missing, this is reported
                // through FNTDoutput.error.
                if (imageFilePath == null || optionsFilePath == null || resultsFilePath == null || sampleID == null)
                {
                    FNTDoutput.error("Please give all file paths for image, options, and results - and a sample ID.");
                }

                wf = new FNTDworkflow(sampleID, imageFilePath, optionsFilePath, resultsFilePath, true, false);
            }
                                   
            // call does nothing further with wf after constructing it.
            return null;
        }
    }
    
    /* Unpack output from FNTD file */
    @CommandLine.Command(name = "unpack", description = "Unpacks content of fntd file", headerHeading = "Demonstration Usage:%n%n")
    static class Unpack implements Callable<Void> {

        @CommandLine.Option(names = { "-f", "--fntd" }, required = true, description = "FNTD file path")
        private String fntdFilePath;
        
        @CommandLine.Option(names = { "-i", "--image" }, arity = "0..1", description = "Unpack image (default: not set)")
        private boolean unpackImage = false;
        
        @Override
        public Void call() throws Exception {
            About.printVersionStatement();

            FNTDworkflow wf = new FNTDworkflow(fntdFilePath, false, false);
            
            // Wait until fully loaded
            while (!wf.curActionIsFinished())
            {
                // Polls every half second, because the outputs below read from the workflow and
                // must wait until loading has finished.
                Thread.sleep(500);
            }
            
            // Write Output; status is a bit mask of the loaded content
            String sampleID = wf.getSampleID();
            // Options present: they are written back as <sampleID>.xml.
            if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_OPTIONS_PRESENT) > 0)
                wf.getOptions().saveAsXML(sampleID + ".xml");
            
            // Evaluated results: the three CSV files, named as in process.
            if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) > 0)
            {
                // Human readable
                wf.getTrackspotResultsRaw().saveToCSV(sampleID + FNTDresultsWriter.FILE_ENDING_TRACKSPOT_RESULTS_RAW);
                wf.getTrackspotResults().saveToCSV(sampleID + FNTDresultsWriter.FILE_ENDING_TRACKSPOT_RESULTS);
                wf.getTrackResults().saveToCSV(sampleID + FNTDresultsWriter.FILE_ENDING_TRACK_RESULTS);
            }
            
            if (unpackImage)
            {
                // Neither original nor processed image present: a warning.
                if ((wf.getStatus() & (FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT | FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT)) == 0)
                {
                    FNTDoutput.warning("Unpack Image chosen but no image in fntd file.");
                }
                
                // A processed image is saved as _processedImage.tif, else the original image as
                // _originalImage.tif.
                if ((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) > 0)
                    SaveImage.saveTIFF(wf.getProcessedImage(), sampleID + FNTDresultsWriter.FILE_ENDING_PROCESSED_IMAGE);
                else
                    SaveImage.saveTIFF(wf.getOriginalImage(), sampleID + "_originalImage.tif");
                
            }
            
            return null;
        }
    }

    /* Extract subset from larger image */
    @CommandLine.Command(name = "subset", description = "Extracts a subset of frames from a (large) image to enable easier and interactive "
            + "search for best processing options, esp. for tracking and linking.", 
                headerHeading = "Demonstration Usage:%n%n")
    static class Subset implements Callable<Void> {

        @CommandLine.Option(names = { "-i", "--image" }, required = true, description = "Image file path.")
        private String imageFilePath;
    	
        @CommandLine.Option(names = { "-o", "--output" }, description = "(optional) Output file path.")
        private String outputFilePath;
        
        /**
         * Passed unchanged to getSubstack together with end, as the one-based first and last
         * frame.
         */
        @CommandLine.Parameters(index = "0", paramLabel = "startFrame", description = "First frame in X and Y (one-based index, i.e. 1..N)")
        private int start = 0;

        @CommandLine.Parameters(index = "1", paramLabel = "endFrame", description = "Last frame in X and Y (one-based index, i.e. 1..N)")
        private int end = 0;
        
        @Override
        public Void call() throws Exception {
            About.printVersionStatement();

            ImagePlus imp = OpenImage.open(imageFilePath);
            SubstackExtractor se = new SubstackExtractor(imp);
            ImagePlus resImp = se.getSubstack(start, end);
            
            // Default output sits next to the input: scan.tif becomes scan_subsetImage.tif, as
            // removeExtension drops only the last extension.
            if (outputFilePath == null)
                outputFilePath = FilenameUtils.removeExtension(imageFilePath) + FNTDresultsWriter.FILE_ENDING_SUBSET_IMAGE;
            
            SaveImage.saveTIFF(resImp, outputFilePath);
            
            return null;
        }
    }

    /* Create an option file with default settings */
    @CommandLine.Command(name = "defaultOptions", description = "Creates an xml-option file with default settings.", headerHeading = "Demonstration Usage:%n%n")
    static class DefaultOptions implements Callable<Void> {

    	@CommandLine.Option(names = { "-o", "--output" }, description = "(optional) Output file path.")
        private String outputFilePath;
        
        @Override
        public Void call() throws Exception {
            About.printVersionStatement();

            // The no-argument constructor gives the default settings that are written out.
            FNTDoptions options = new FNTDoptions();
            
            // Without -o the file goes to DefaultOptions.xml in the working directory.
            if (outputFilePath == null)
            	outputFilePath = "DefaultOptions.xml";
            
            options.saveAsXML(outputFilePath);
            FNTDoutput.message("Option file stored as: " + outputFilePath, 0);
            return null;
        }
    }
    
    /* Edit options manually using GUI */
    @CommandLine.Command(name = "editOptions", description = "Start GUI to edit xml-option file.", headerHeading = "Demonstration Usage:%n%n")
    static class EditOptions implements Callable<Void> {

        @CommandLine.Option(names = { "-o", "--options" }, required = true, description = "Option file path.")
        private String optionFilePath;
        
        @Override
        public Void call() throws Exception {
            About.printVersionStatement();

            FNTDoptions options = new FNTDoptions(optionFilePath);
            // The dialog result decides whether the file is rewritten: on confirm the edited
            // values are saved to the same path that was read, on cancel the file is left as it
            // was.
            if (options.getValuesViaDialog())
            {
            	options.saveAsXML(optionFilePath);
                FNTDoutput.message("Option file stored as: " + optionFilePath, 0);
            }
            else
            {
                FNTDoutput.message("Option file not stored since dialog was cancelled.", 0);
            }
            return null;
        }
    }    
}
