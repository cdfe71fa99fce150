/*
 * Saves a workflow's sample ID, one image, its options and its tracking results into a single file
 * as a sequence of Java-serialized objects, in the order FNTDresultsReader reads them back. The
 * constructor captures everything from the workflow up front, so doInBackground only writes those
 * captured references. The results are written twice: once inside a gzip-compressed byte array and
 * once uncompressed after it.
 */
package fntd.core.io;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.workers.FNTDswingWorker;

import ij.ImagePlus;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPOutputStream;

public class FNTDresultsWriter extends FNTDswingWorker {
    /**
     * Written first so the reader can check it before anything else.
     */
    public static final String FILE_TYPE = "FNTD Results File";
    public static final String FILE_VERSION = "2.1.0";

    public static final String FILE_ENDING_SUBSET_IMAGE = "_subsetImage.tif";
    public static final String FILE_ENDING_TRACKSPOT_RESULTS_RAW = "_TrackspotsRaw.csv";
    public static final String FILE_ENDING_TRACKSPOT_RESULTS = "_Trackspots.csv";
    public static final String FILE_ENDING_PROCESSED_IMAGE = "_processedImage.tif";
    public static final String FILE_ENDING_TRACK_RESULTS = "_Tracks.csv";

    // Flags for imageStatus
    public static final int IMAGE_STATUS_NONE = -1;
    public static final int IMAGE_STATUS_ORIGINAL = 0;
    public static final int IMAGE_STATUS_PROCESSED = 1;
    
    final String filename;
    String sampleID;

    ImagePlus image;
    int imageStatus;

    FNTDtrackSpots ft;
    TrackspotResults  dfTrackspotsRaw, dfTrackspots;
    TrackResults dfTracks;

    FNTDoptions options;

    /**
     * The processed image wins over the original; with neither, an empty placeholder is saved and
     * imageStatus records that there was no image.
     */
    public FNTDresultsWriter(FNTDworkflow wf, String filename) {
        this.filename = filename;
        sampleID = wf.getSampleID();
        if (wf.getProcessedImage()!=null) {
            image = wf.getProcessedImage();
            imageStatus = IMAGE_STATUS_PROCESSED;
        } else if (wf.getOriginalImage()!=null) {
            image = wf.getOriginalImage();
            imageStatus = IMAGE_STATUS_ORIGINAL;
        } else {
            image = new ImagePlus("Empty");
            imageStatus = IMAGE_STATUS_NONE;
        }

        ft = wf.getTrackspots();

        dfTrackspotsRaw = wf.getTrackspotResultsRaw();
        dfTrackspots = wf.getTrackspotResults();
        dfTracks = wf.getTrackResults();

        options = wf.getOptions();
    }

    @Override
    public Integer doInBackground() throws Exception{
        FNTDoutput.startMessage("Writing FNTD file...");

        // Errors here are not caught and leave doInBackground, while try-with-resources still
        // closes both streams.
        try (FileOutputStream f = new FileOutputStream(filename);
             ObjectOutputStream objectOut = new ObjectOutputStream(f)) {

            objectOut.writeObject(FILE_TYPE);
            objectOut.writeObject(FILE_VERSION);

            objectOut.writeObject(sampleID);

            FNTDoutput.message("   ...image data",0);
            objectOut.writeObject(image.getTitle());
            int nChannels = image.getNChannels(), nFrames = image.getNFrames(), nSlices = image.getNSlices();
            int nPixelsX = image.getWidth(), nPixelsY = image.getHeight();
            // The reader expects exactly this order: channels, frames, slices, width, height.
            objectOut.writeObject(nChannels);
            objectOut.writeObject(nFrames);
            objectOut.writeObject(nSlices);
            objectOut.writeObject(nPixelsX);
            objectOut.writeObject(nPixelsY);

            // For example 2 channels, 3 frames and 4 slices give 24 arrays, one per stack
            // position.
            int nProcessors = nChannels * nFrames * nSlices;
            for (int i=0; i<nProcessors; i++) {
                // setPosition with one argument selects a stack index counted from 1, so the loop
                // walks the stack in storage order; the cast below requires 32-bit float pixels.
                image.setPosition(i+1);
                objectOut.writeObject((float[]) image.getProcessor().getPixels());
                FNTDoutput.updateProgress( (double)i/nProcessors, i%4+1);
            }
            objectOut.writeObject(imageStatus);
            FNTDoutput.finishProgress();

            FNTDoutput.message("\n   ...options",0);
            objectOut.writeObject(options);

            FNTDoutput.message("\n   ...results",0);

            // The four result objects are serialized into memory through gzip and then stored as a
            // single byte array in the main stream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzipOut = new GZIPOutputStream( baos );
            ObjectOutputStream zippedObjectOut = new ObjectOutputStream( gzipOut );
            zippedObjectOut.writeObject(ft);
            zippedObjectOut.writeObject(dfTrackspotsRaw);
            zippedObjectOut.writeObject(dfTrackspots);
            zippedObjectOut.writeObject(dfTracks);
            // Closing before toByteArray finishes the gzip data; without it the array would lack
            // its trailer and the reader's GZIPInputStream would fail.
            zippedObjectOut.close();
            objectOut.writeObject(baos.toByteArray());

            // Uncompressed copies follow the block; the reader reads them last and keeps these
            // values for the three tables.
            objectOut.writeObject(dfTrackspotsRaw);
            objectOut.writeObject(dfTrackspots);
            objectOut.writeObject(dfTracks);
        }

        FNTDoutput.finishMessage(true);
        return FNTDworkerReturn.ALL_OK;
    }

}
