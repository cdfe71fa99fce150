/*
 * Loads a results file written by FNTDresultsWriter on a background worker, reading objects in
 * exactly the order the writer wrote them. The order is: type tag, version, sample ID, image
 * dimensions, one float pixel array per stack position, image status, options, a gzip-compressed
 * block holding the tracking object and three result tables, then uncompressed copies of those
 * tables. Every stream, the inner compressed one included, goes through ResultsInputStream so only
 * expected classes are resolved. The getters expose what doInBackground loaded.
 */
package fntd.core.io;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;
import fntd.core.workflow.workers.FNTDswingWorker;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;

public class FNTDresultsReader extends FNTDswingWorker {
    final String filename;
    String sampleID;

    ImagePlus image;
    int imageStatus;				    // -1=no image; 0=original image; 1=processed image

    FNTDtrackSpots ft;
    TrackspotResults  dfTrackspotsRaw, dfTrackspots;
    TrackResults dfTracks;

    FNTDoptions options;
    
    public FNTDresultsReader (String filename) {
        this.filename = filename;
    }

    @Override
    public Integer doInBackground() {
        FNTDoutput.startMessage("Reading fntd file...");

        publish(new FNTDworkerPublish(1,"Reading FNTD results file..." ));
        publish(new FNTDworkerPublish(32));
        setProgress(0);

        // Each readObject below must match the writer's writeObject sequence one for one; reading
        // one value too few or too many shifts every later cast.
        try (FileInputStream f = new FileInputStream(filename);
             ObjectInputStream objectIn = new ResultsInputStream(f)) {
            String fileType = (String) objectIn.readObject();
            if (!fileType.equals(FNTDresultsWriter.FILE_TYPE)) FNTDoutput.error("Is not an FNTD file: " + filename);
            String version = (String) objectIn.readObject();
            sampleID = (String) objectIn.readObject();

            setProgress(5);

            FNTDoutput.message("...image", 0);
            String title = (String) objectIn.readObject();
            int nChannels = (Integer) objectIn.readObject();
            int nFrames = (Integer) objectIn.readObject();
            int nSlices = (Integer) objectIn.readObject();
            int nPixelsX = (Integer) objectIn.readObject();
            int nPixelsY = (Integer) objectIn.readObject();
            // One pixel array was written per stack position, so 2 channels, 3 frames and 4 slices
            // give 24 arrays to read.
            int nProcessors = nChannels * nFrames * nSlices;

            ImageStack is = new ImageStack(nPixelsX,nPixelsY);

            for (int i=0; i<nProcessors; i++) {
                // Arrays arrive in stack-index order because the writer walked setPosition from 1
                // upward, so appending them rebuilds the stack in its stored order.
                is.addSlice(new FloatProcessor(nPixelsX,nPixelsY,(float[]) objectIn.readObject()));
                FNTDoutput.updateProgress( (double)i/nProcessors, i%4+1);
            }
            image = new ImagePlus(title,is);
            // The values were read as channels, frames, slices, but setDimensions takes channels,
            // slices, frames, so the last two swap places here.
            image.setDimensions(nChannels,nSlices,nFrames);
            image.setOpenAsHyperStack(true);

            imageStatus = (Integer) objectIn.readObject();
            FNTDoutput.finishProgress();

            setProgress(75);

            options = (FNTDoptions) objectIn.readObject() ;

            FNTDoutput.message("\n   ...results",0);
            FNTDoutput.message("\n   ...results",0);

            // The results were stored as one byte array holding a gzip-compressed object stream;
            // it is unwrapped in memory and read through another ResultsInputStream, so the same
            // class filter applies inside it.
            ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) objectIn.readObject() );
            GZIPInputStream gzipIn = new GZIPInputStream( bais );
            ObjectInputStream zippedObjectIn = new ResultsInputStream( gzipIn );

            // These four come in the order written: tracking object, raw trackspots, trackspots,
            // tracks.
            ft = (FNTDtrackSpots) zippedObjectIn.readObject() ;
            dfTrackspotsRaw = (TrackspotResults) zippedObjectIn.readObject() ;
            dfTrackspots = (TrackspotResults) zippedObjectIn.readObject() ;
            dfTracks = (TrackResults) zippedObjectIn.readObject() ;
            zippedObjectIn.close();

            // Uncompressed copies of the three tables follow the compressed block and replace the
            // values just read; ft comes only from the compressed block.
            dfTrackspotsRaw = (TrackspotResults) objectIn.readObject() ;
            dfTrackspots = (TrackspotResults) objectIn.readObject() ;
            dfTracks = (TrackResults) objectIn.readObject() ;
        }
        catch (IOException | ClassNotFoundException e) {FNTDoutput.error("Cannot read " + filename + ": " + e);}
        FNTDoutput.finishMessage(false);
        return FNTDworkerReturn.ALL_OK;
    }

    /**
     * Until doInBackground has read a file these return null, and getImageStatus returns 0, which
     * reads as original image.
     */
    public ImagePlus getImage() { return image; }
    public int getImageStatus() { return imageStatus; }
    public FNTDtrackSpots getTrackspots() { return ft; }
    public TrackspotResults getTrackspotsResultsRaw() { return dfTrackspotsRaw; }
    public TrackspotResults getTrackspotsResults() { return dfTrackspots; }
    public TrackResults getTracksResults() { return dfTracks; }
    public FNTDoptions getOptions() {return options;}
    public String getSampleID() { return sampleID; }

    /**
     * Reads only the types that FNTDresultsWriter writes: FNTD's options and tracking classes,
     * the trackspots they hold, strings, numbers, lists and arrays of these.
     */
    static class ResultsInputStream extends ObjectInputStream {
        ResultsInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Object array names such as [Lfntd.core.tracking.X; are reduced to
            // fntd.core.tracking.X so arrays pass the same test as single objects; primitive array
            // names like [F have no L and stay unchanged.
            String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1");
            // Primitive arrays cover the pixel arrays ([F) and the compressed block ([B); Number
            // is listed because resolving an Integer also resolves its superclass descriptor.
            if (!name.matches("\\[+[ZBCSIJFD]|java\\.lang\\.(String|Number|Integer)|java\\.util\\.ArrayList"
                    + "|fntd\\.core\\.(options|tracking)\\..*|mosaic\\.core\\.detection\\..*"))
                throw new InvalidClassException(desc.getName(), "not a type of FNTD results files");
            return super.resolveClass(desc);
        }
    }
}
