/*
 * Detects trackspots in every channel, frame and slice of a hyperstack, then links them into
 * tracks, running as a background worker that reports progress. doInBackground calls track first.
 * track copies each plane into a TrackUnit, runs the units on a thread pool and gathers their
 * particle frames into a new FNTDtrackSpots held in ft. link then assigns track numbers in ft in
 * place. The image's position is saved before this and restored after, because track steps the
 * image through every plane.
 */
package fntd.core.workflow.workers;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.KouwenbergLinker;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import mosaic.core.detection.FeaturePointDetector;
import mosaic.core.detection.MyFrame;

/**
 * Worker class for tracking. It is called with the processed image as input 
 * and gives an instance of FNTDtrackSpots as output.
 * Input is thus a standard imagePlus image and an instance of FNTDoptions,
 * output is an instance of FNTDtrackSpots.
 */
public class TrackProcessor extends FNTDswingWorker {

    // Variables in object itself
    final ImagePlus img;
    /**
     * Shared read-only by all TrackUnits and the linking step: tracker options drive detection,
     * linker options drive linking and relinking.
     */
    final FNTDoptions options;
    FNTDtrackSpots ft;

    // Class constructor
    public TrackProcessor(ImagePlus img, FNTDoptions options) {
        this.img = img;
        this.options = options;
        // Starts empty so getResultingTracks never returns null before doInBackground; track
        // replaces it with the detected spots.
        this.ft = new FNTDtrackSpots();
    }

    public FNTDtrackSpots getResultingTracks() {
        return ft;
    }

    /* Find trackspots and link them to tracks */
    @Override
    public Integer doInBackground() throws Exception {

        // Inform about start of tracking
        publish(new FNTDworkerPublish(1, "Finding trackspots..."));
        FNTDoutput.startMessage("Finding trackspots...");

        // Save current position
        int channelNo = img.getChannel();
        int frameNo = img.getFrame();
        int sliceNo = img.getSlice();

        // Find trackspots
        track();
        FNTDoutput.finishMessage(true);

        // ft has been replaced by track at this point, so the count covers all planes.
        FNTDoutput.message("Total number of trackspots found: " + ft.getNTrackSpots(), 0);
        publish(new FNTDworkerPublish(1, "Linking trackspots..."));

        FNTDoutput.startMessage("Linking trackspots...");
        link();
        FNTDoutput.finishMessage(true);

        FNTDoutput.message("Total number of tracks found: " + ft.getNTracks(), 0);

        // Restores the position captured before tracking; ImagePlus.setPosition takes channel,
        // slice and frame in that order, unlike the order they were read in.
        img.setPosition(channelNo, sliceNo, frameNo);

        setProgress(100);
        return FNTDworkerReturn.ALL_OK;
    }

    /*
     * We have one TrackUnit runnable class for each slice in the image, and all will be processed in parallel
     * in the workers method "track()".
     */
    private void track() throws InterruptedException {

        // Initialisation...
        final int nFrames = img.getNFrames();
        final int nChannels = img.getNChannels();
        final int nSlices = img.getNSlices();

        // One runnable per plane: 2 channels, 3 frames and 4 slices give 24 units and a latch of
        // 24.
        final int totalSlices = nFrames * nChannels * nSlices;
        final MyFrame[][][] myFrames = new MyFrame[nChannels][nFrames][nSlices];

        final boolean parallel = true;

        /*
         * Parallel Version
         */
        if (parallel) {
            // Leaves one processor free where possible: 8 available processors give 7 threads, and
            // a single processor still gets 1.
            exec = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

            // Each TrackUnit.run counts this down once at its end, so await returns only after
            // every plane is detected; the progress thread watches the same latch.
            final CountDownLatch latch = new CountDownLatch(totalSlices);
            final TrackUnit[] runnables = new TrackUnit[totalSlices];

            int rIndex = 0;
            for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
                for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                    for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
                        // Positions are one-based while the loop indices are zero-based, so the
                        // processor fetched next is the plane for these indices.
                        img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
                        // Units are filled in channel, frame, slice order; the collection loop
                        // below walks the same order, so runnables[rIndex] maps back to the right
                        // plane.
                        runnables[rIndex++] = new TrackUnit(channelIdx, frameIdx, sliceIdx, img.getProcessor(),
                                options);
                    }
                }
            }

            // Create Progress Thread
            fp = new FNTDoutput();
            fp.startProgressThread(latch, totalSlices, this);

            // Start threads
            for (TrackUnit r : runnables) {
                // The latch must be set before execute, because run counts it down when it
                // finishes.
                r.setLatch(latch);
                exec.execute(r);
            }

            // Blocks the worker thread until all units finish; only then is the pool shut down and
            // the progress thread stopped.
            latch.await();
            exec.shutdown();
            fp.stopProgressThread();

            // Collect results
            rIndex = 0;
            for (int i = 0; i < nChannels; i++) {
                for (int j = 0; j < nFrames; j++) {
                    for (int k = 0; k < nSlices; k++) {
                        // Same index arithmetic as when filling: with 1 channel, 2 frames and 3
                        // slices, rIndex 4 is frame 1, slice 1 (0*6 + 1*3 + 1).
                        myFrames[i][j][k] = runnables[rIndex++].getResultingTracks();
                    }
                }
            }
        } else {
        	/*
        	 * Nonparallel Version
        	 */
            for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
                for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                    for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
                        exec = Executors.newSingleThreadExecutor();
                        img.setPosition(channelIdx + 1, sliceIdx + 1, frameIdx + 1);
                        TrackUnit runnable = new TrackUnit(channelIdx, frameIdx, sliceIdx, img.getProcessor(),
                                options);
                        final CountDownLatch latch = new CountDownLatch(1);
                        runnable.setLatch(latch);
                        exec.execute(runnable);
                        latch.await();
                        myFrames[channelIdx][frameIdx][sliceIdx] = runnable.getResultingTracks();
                    }
                }
            }
        }
        // The per-plane particle frames, indexed [channel][frame][slice], become the new result
        // that link works on.
        ft = new FNTDtrackSpots(myFrames, options);
    }

    /* Helper class for Parallel implementation of trackspot finding */
    public class TrackUnit implements Runnable {
        private final int sliceNo;
        private final int channelNo;
        private final int frameNo;
        /**
         * Set through setLatch after construction; run counts it down once when its detection is
         * done.
         */
        private CountDownLatch latch;
        /**
         * A one-slice stack holding a copy of the plane made with duplicate, so later setPosition
         * calls on the shared image do not change what this unit detects on.
         */
        private final ImageStack curSlice;
        private final FNTDoptions fo;
        /**
         * Null until run has finished; track reads it only after the latch has reached zero.
         */
        private MyFrame resultingFrame;

        public TrackUnit(int orgChannelNo, int orgFrameNo, int orgSliceNo, ImageProcessor orgIp, FNTDoptions orgFo) {
            channelNo = orgChannelNo;
            frameNo = orgFrameNo;
            sliceNo = orgSliceNo;
            fo = orgFo;

            curSlice = new ImageStack(orgIp.getWidth(), orgIp.getHeight());
            curSlice.addSlice(orgIp.duplicate());
        }

        public MyFrame getResultingTracks() {
            return resultingFrame;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {

            // The copy's own min and max are handed to the detector, max first.
            float imageMin = (float) curSlice.getProcessor(1).getMin();
            float imageMax = (float) curSlice.getProcessor(1).getMax();
            FeaturePointDetector fpd = new FeaturePointDetector(imageMax, imageMin);

            // With an absolute threshold the threshold is the fourth argument and the second is 0;
            // otherwise it is read as a percentage and divided by 100, so 5 becomes 0.05, with 0
            // in the fourth slot.
            if (fo.trackerOptions.absoluteThreshold) {
                fpd.setDetectionParameters((float) fo.trackerOptions.cut, 0, fo.trackerOptions.rad,
                        (float) fo.trackerOptions.threshold, true);
            } else {
                fpd.setDetectionParameters((float) fo.trackerOptions.cut,
                        (float) fo.trackerOptions.threshold / 100, fo.trackerOptions.rad, 0, false);
            }

            resultingFrame = new MyFrame(1);
            resultingFrame.setParticles(fpd.featurePointDetection(curSlice));
            // Prints one-based channel, frame and slice numbers to match the image's own
            // positions.
            FNTDoutput.message("No of particles in (C " + (channelNo + 1) + " | F " + (frameNo + 1) + " | S "
                    + (sliceNo + 1) + "): " + resultingFrame.getParticles().size(), 1);
            latch.countDown();
        }
    }

    /* Link trackspots to tracks per channel and frame */
    private void link() {
        int nChannels = ft.getNChannels();
        int nFrames = ft.getNFrames();
        int nSlices = ft.getNSlices();
        int trackNo = 1;

        // With one slice, trackspots are numbered consecutively from 1 over all channels and
        // frames: two frames with 3 and 2 spots get 1 to 3 and 4 to 5.
        if (nSlices == 1) {
            System.out.println("\n Single slice data found - interpreting all trackspots as tracks.\n");
            // For single slice data, each trackspot is treated as a track of its own
            for (int i = 0; i < nChannels; i++) {
                for (int j = 0; j < nFrames; j++) {
                    for (int k = 0; k < nSlices; k++) {
                        for (FNTDtrackSpot p : ft.trackspots[i][j][k]) {
                            p.trackNo = trackNo++;
                        }
                    }
                }
            }
            ft.findFilteredTracks(options);
            FNTDoutput.finishProgress();
            return;
        }
        int cur = 0;
        // Progress counts channel-frame pairs, because each pair is linked separately across its
        // slices.
        int nTotal = (nChannels * nFrames);
        for (int i = 0; i < nChannels; i++) {
            for (int j = 0; j < nFrames; j++) {
                // A fresh linker works on the per-slice spot arrays of one channel and frame.
                new KouwenbergLinker().linkParticles(ft.trackspots[i][j], options.linkerOptions);

                // Write output
                int old_length = ft.getNTracks(i, j);
                FNTDoutput.message("Tracks found in (C " + (i + 1) + " | F " + (j + 1) + "):    " + (old_length),
                        1);

                // Relink stuff
                if (options.linkerOptions.relink) {
                    KouwenbergLinker.reLinkTrajectories(ft.getTracks(i, j), ft.trackspots[i][j],
                            options.linkerOptions);
                    // Reports how many fewer tracks there are after relinking: 40 before and 37
                    // after prints 3.
                    FNTDoutput.message(
                            "Tracks relinked in (C " + (i + 1) + " | F " + (j + 1) + "): "
                                    + (old_length - ft.getNTracks(i, j)), 1);

                }

                // cur is read before its increment here and after it in the next line: with 4
                // pairs the first pass sends 0.0 to FNTDoutput and 25 percent to listeners; the
                // second argument cycles 1, 2, 3, 4.
                FNTDoutput.updateProgress(((double) cur / nTotal), (cur++ % 4) + 1);
                firePropertyChange("progress", null, (int) (((double) cur / nTotal) * 100));
            }
        }
        // Runs once, after all pairs are linked.
        ft.findFilteredTracks(options);
        FNTDoutput.finishProgress();
    }
}
