/*
 * Builds and holds a table of measurements for every trackspot, stored as properties[column][row].
 * The measuring constructor walks channels, frames and slices in order and gives each slice a run
 * of rows whose start is the running count of trackspots. It hands each slice to a MeasureUnit on
 * a thread pool, so the units fill their own rows in parallel, and a latch holds the constructor
 * until every slice is done. Two more constructors copy a table, optionally keeping only valid
 * tracks, or read one from CSV. The query methods select rows by the 1-based channel, frame, slice
 * and track numbers stored in the first columns, and getResultsTable turns the coded columns into
 * text labels.
 */
package fntd.core.tracking;

import Commons.ArrayIndexing;
import Commons.WelfordAlgorithm;
import Commons.Fitting.Gauss1D.Gauss1Dfit;
import Commons.Fitting.Gauss2D.TwoDGaussian;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.math3.exception.MathIllegalStateException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;

/**
 * The trackspot table: one row a trackspot, in channel, frame, slice and trackspot order.
 * Columns 29 to 88 hold three blocks of measurements in the (2*rad+1)^2 window of the trackspot:
 * on the original ("org."), the background ("bkg.") and the processed image ("net.").
 */
public final class TrackspotResults implements Serializable {

    /**
     * The 29 primary names, in the same order as the index constants CHANNEL_NO to
     * NEXT_TRACKSPOT_NO below, so NCOLS_PRIMARY is 29; a name added here needs a matching constant
     * and a shift of ORG, BKG and NET.
     */
    static final String primaryNames[] =
        {
        "channel.no",
        "frame.no",
        "slice.no",
        "track.no",
        "trackspot.no",
        "below.crit.dist",
        "filtered.track",
        "valid.track",
        "x.px",
        "y.px",
        "lx.px",
        "ly.px",
        "link.cost",
        "non.particle.score",
        "n.pixels.x",
        "n.pixels.y",
        "n.channels",
        "n.frames",
        "n.slices",
        "first.slice.no",
        "m0",
        "m1",
        "m2",
        "m3",
        "m4",
        "prev.slice.no",
        "prev.trackspot.no",
        "next.slice.no",
        "next.trackspot.no"
        };

    /**
     * The 20 names of one measurement block, in the order of the offsets MAX to G1D_VOL, which is
     * why NCOLS_BLOCK is 20.
     */
    static final String blockNames[] =
        {
        "max",
        "mean",
        "sd",
        "sum",
        "int",
        "g2d.vol",
        "g2d.x0",
        "g2d.y0",
        "width",
        "g2d.sigma.x",
        "g2d.sigma.y",
        "g2d.rho",
        "g2d.rmse",
        "g2do.amp",
        "g2do.sigma",
        "g2do.offset",
        "g1d.amp",
        "g1d.sigma",
        "g1d.offset",
        "g1d.vol"
        };

    /**
     * The prefix order must match ORG, BKG and NET and the image order {img, bimg, nimg} used by
     * the measuring constructor.
     */
    static final String blockPrefixes[] = {"org.", "bkg.", "net."};

    /**
     * 29 primary columns plus 3 blocks of 20 gives 89 columns.
     */
    public static final String columnNames[] = new String[primaryNames.length + blockPrefixes.length * blockNames.length];

    static {
        System.arraycopy(primaryNames, 0, columnNames, 0, primaryNames.length);
        for (int b = 0; b < blockPrefixes.length; b++) {
            for (int i = 0; i < blockNames.length; i++) {
                // Block b and name i land at 29 + 20*b + i; for example b = 1 and i = 2 give
                // column 51, "bkg.sd".
                columnNames[primaryNames.length + b * blockNames.length + i] = blockPrefixes[b] + blockNames[i];
            }
        }
    }

    /**
     * These constants must agree with the name arrays: ORG equals NCOLS_PRIMARY, BKG is ORG +
     * NCOLS_BLOCK and NET is BKG + NCOLS_BLOCK, so, for example, the processed-image mean sits in
     * column NET + MEAN = 70.
     */
    public static final int
        CHANNEL_NO = 0,
        FRAME_NO = 1,
        SLICE_NO = 2,
        TRACK_NO = 3,
        TRACKSPOT_NO = 4,
        BELOW_CRIT_DIST = 5,
        FILTERED_TRACK = 6,
        VALID_TRACK = 7,
        X_PX = 8,
        Y_PX = 9,
        LX_PX = 10,
        LY_PX = 11,
        LINK_COST = 12,
        NON_PARTICLE_SCORE = 13,
        N_PIXELS_X = 14,
        N_PIXELS_Y = 15,
        N_CHANNELS = 16,
        N_FRAMES = 17,
        N_SLICES = 18,
        FIRST_SLICE_NO = 19,
        M0 = 20,
        M1 = 21,
        M2 = 22,
        M3 = 23,
        M4 = 24,
        PREV_SLICE_NO = 25,
        PREV_TRACKSPOT_NO = 26,
        NEXT_SLICE_NO = 27,
        NEXT_TRACKSPOT_NO = 28,
        NCOLS_PRIMARY = 29,

        // first columns of the measurement blocks
        ORG = 29,
        BKG = 49,
        NET = 69,
        NCOLS_BLOCK = 20,

        // offsets within a block
        MAX = 0,
        MEAN = 1,
        SD = 2,
        SUM = 3,
        INT = 4,
        G2D_VOL = 5,
        G2D_X0 = 6,
        G2D_Y0 = 7,
        WIDTH = 8,
        G2D_SIGMA_X = 9,
        G2D_SIGMA_Y = 10,
        G2D_RHO = 11,
        G2D_RMSE = 12,
        G2DO_AMP = 13,
        G2DO_SIGMA = 14,
        G2DO_OFFSET = 15,
        G1D_AMP = 16,
        G1D_SIGMA = 17,
        G1D_OFFSET = 18,
        G1D_VOL = 19;

    /**
     * Indexed [column][row], so a whole column is one array that can be passed on or subset; rows
     * appear in the order the measuring constructor assigns them.
     */
    private double[][] properties;

    /**
     * Measures every trackspot; an image that is null gives NaN in its block.
     * @param img original image
     * @param nimg processed (net) image
     * @param bimg background image
     */
    public TrackspotResults(FNTDtrackSpots ft, FNTDoptions options, ImagePlus img, ImagePlus nimg, ImagePlus bimg) throws InterruptedException {
        FNTDoutput.startMessage("Computing trackspot properties...");
        int nChannels = ft.getNChannels();
        int nFrames = ft.getNFrames();
        int nSlices = ft.getNSlices();
        int totalSlices = nChannels * nFrames * nSlices;
        // 2 when the first slice was removed in processing; it is stored in every row and shifts
        // the slice read from the original image.
        int firstSliceNo = options.processingOptions.removeFirstSlice ? 2 : 1;
        // Sized by the total number of trackspots; each MeasureUnit writes only its own rows, so
        // the threads share this array without locking.
        properties = new double[columnNames.length][ft.getNTrackSpots()];

        // Index b of this array selects the block starting at column ORG + b * NCOLS_BLOCK.
        ImagePlus[] images = {img, bimg, nimg}; // in block order
        ImageStack[] stacks = new ImageStack[images.length];
        // Pixel sizes come from the first image that is not null, and stay NaN when all three
        // images are null.
        double nPixelsX = Double.NaN;
        double nPixelsY = Double.NaN;
        for (int b = 0; b < images.length; b++) {
            if (images[b] == null) continue;
            stacks[b] = images[b].getStack();
            if (Double.isNaN(nPixelsX)) {
                nPixelsX = images[b].getWidth();
                nPixelsY = images[b].getHeight();
            }
        }

        // One processor is left free, with at least one thread.
        ExecutorService exec = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        // One count per slice; each unit counts down in a finally block, so the await below
        // returns even when a unit throws.
        CountDownLatch latch = new CountDownLatch(totalSlices);
        FNTDoutput fp = new FNTDoutput();
        fp.startProgressThread(latch, totalSlices);
        int row = 0;
        for (int channelIdx = 0; channelIdx < nChannels; channelIdx++) {
            for (int frameIdx = 0; frameIdx < nFrames; frameIdx++) {
                for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++) {
                    ImageProcessor[] ips = new ImageProcessor[images.length];
                    for (int b = 0; b < images.length; b++) {
                        if (images[b] == null) continue;
                        // the original image still holds the first slice when it was removed
                        int sliceNo = sliceIdx + 1 + ((b == 0) ? firstSliceNo - 1 : 0);
                        // getStackIndex takes 1-based channel, slice and frame numbers, hence the
                        // + 1 on the indices.
                        ips[b] = stacks[b].getProcessor(images[b].getStackIndex(channelIdx + 1, sliceNo, frameIdx + 1));
                    }
                    MeasureUnit r = new MeasureUnit(ft, channelIdx, frameIdx, sliceIdx, row, firstSliceNo, nPixelsX, nPixelsY, options.trackerOptions.rad, ips);
                    r.setLatch(latch);
                    exec.execute(r);
                    // Rows advance by the slice's trackspot count, so a slice without trackspots
                    // takes no rows but still has a unit that counts the latch down.
                    row += ft.trackspots[channelIdx][frameIdx][sliceIdx].size();
                }
            }
        }
        // The table is complete only after every unit has counted down; the pool is shut down only
        // after that.
        latch.await();
        exec.shutdown();
        fp.stopProgressThread();
        FNTDoutput.finishMessage(false);
    }

    /**
     * @param validOnly if true, only the trackspots in valid tracks are kept; else a plain copy
     */
    public TrackspotResults(TrackspotResults org, boolean validOnly) {
        double[][] orgProperties = org.getProperties();
        ArrayList<Integer> rows = new ArrayList<>();
        for (int i = 0; i < orgProperties[0].length; i++) {
            // A row is kept when its valid-track flag is exactly 1.0; with validOnly false every
            // row is kept, and the row order is kept either way.
            if (!validOnly || orgProperties[VALID_TRACK][i] == 1.0) rows.add(i);
        }
        // When no row is kept, every column has length 0 and the count getters below return 0.
        properties = new double[orgProperties.length][rows.size()];
        for (int j = 0; j < rows.size(); j++) {
            for (int i = 0; i < orgProperties.length; i++) {
                properties[i][j] = orgProperties[i][rows.get(j)];
            }
        }
    }

    public TrackspotResults(String filename, FNTDoptions options) {
        properties = TrackResults.readCSV(filename, columnNames.length, 1);
    }

    public double[][] getProperties() {
        return properties;
    }

    public int getNChannels() {
        // The count is read from the first row because the measuring constructor writes the same
        // counts to every row; an empty table gives 0.
        return (properties[0].length > 0) ? (int) properties[N_CHANNELS][0] : 0;
    }

    public int getNFrames() {
        return (properties[0].length > 0) ? (int) properties[N_FRAMES][0] : 0;
    }

    public int getNSlices() {
        return (properties[0].length > 0) ? (int) properties[N_SLICES][0] : 0;
    }

    /** Number of tracks over all channels and frames. */
    public int getNTracks() {
        // Tracks are counted per channel and frame, so one track number used in two frames counts
        // twice.
        int n = 0;
        for (int channelIdx = 0; channelIdx < getNChannels(); channelIdx++) {
            for (int frameIdx = 0; frameIdx < getNFrames(); frameIdx++) {
                n += getUniqueTrackNos(channelIdx, frameIdx).length;
            }
        }
        return n;
    }

    /** The track numbers (sorted, without 0) of a channel and frame. */
    public int[] getUniqueTrackNos(int channelIdx, int frameIdx) {
        // The TreeSet drops duplicate numbers and sorts the rest; rows whose track number is not
        // above 0 are skipped.
        TreeSet<Integer> trackNos = new TreeSet<>();
        int[] rows = getRows(channelIdx, frameIdx);
        if (rows != null) {
            for (int i : rows) {
                if (properties[TRACK_NO][i] > 0) trackNos.add((int) properties[TRACK_NO][i]);
            }
        }
        int[] res = new int[trackNos.size()];
        int j = 0;
        for (int trackNo : trackNos) res[j++] = trackNo;
        return res;
    }

    /** All columns for the trackspots of a track, in slice order. */
    public double[][] getResultsForTrackNo(int channelIdx, int frameIdx, int trackNo) {
        // The 1-based numbers are passed because the table stores channel, frame and track numbers
        // that way.
        return ArrayIndexing.get2DSubArray(properties, ArrayIndexing.get3Indices(channelIdx + 1, CHANNEL_NO, true,
                frameIdx + 1, FRAME_NO, true, trackNo, TRACK_NO, true, properties));
    }

    public double[] getColumnForChannelFrame(int colIndex, int channelIdx, int frameIdx) {
        return ArrayIndexing.getSubArray(properties[colIndex], getRows(channelIdx, frameIdx));
    }

    public double[] getColumnForChannelFrameSlice(int colIndex, int channelIdx, int frameIdx, int sliceIdx) {
        return ArrayIndexing.getSubArray(properties[colIndex], ArrayIndexing.get3Indices(channelIdx + 1, CHANNEL_NO, true,
                frameIdx + 1, FRAME_NO, true, sliceIdx + 1, SLICE_NO, true, properties));
    }

    // rows of a channel and frame; null when none
    private int[] getRows(int channelIdx, int frameIdx) {
        return ArrayIndexing.get2Indices(channelIdx + 1, CHANNEL_NO, true, frameIdx + 1, FRAME_NO, true, properties);
    }

    public void saveToCSV(String filename) throws IOException {
        TrackResults.writeCSV(filename, columnNames, properties);
    }

    public ResultsTable getResultsTable() {
        ResultsTable rt = new ResultsTable();
        for (int i = 0; i < properties[0].length; i++) {
            rt.incrementCounter();
            for (int j = 0; j < properties.length; j++) {
                // Every value is cast here, but only the three labelled columns use the code.
                int code = (int) properties[j][i];
                switch (j) {
                    case BELOW_CRIT_DIST:
                        // The stored value is shifted by one to index the labels, so -1 reads
                        // label 0.
                        rt.addValue(columnNames[j], FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_LABEL[code + 1]);
                        break;
                    case FILTERED_TRACK:
                        String label;
                        // At or above this threshold the code also carries a reason, indexed by
                        // code / 4 - 1; for example, code 8 gives reason label 1.
                        if (code >= FNTDtrackSpot.FILTERED_TRACK_YES_MAX_TRACKSPOTS) {
                            label = FNTDtrackSpot.FILTERED_TRACK_DISTANCE_LABEL[2] + " (" + FNTDtrackSpot.FILTERED_TRACK_REASON_LABEL[code / 4 - 1] + ")";
                        } else if (code == FNTDtrackSpot.FILTERED_TRACK_NOT_APPLICABLE) {
                            label = FNTDtrackSpot.FILTERED_TRACK_DISTANCE_LABEL[3];
                        } else {
                            label = FNTDtrackSpot.FILTERED_TRACK_DISTANCE_LABEL[code];
                        }
                        rt.addValue(columnNames[j], label);
                        break;
                    case VALID_TRACK:
                        String[] noYes = {"No", "Yes"};
                        // The valid-track column holds 0 or 1, as MeasureUnit writes it, and these
                        // two values index the labels.
                        rt.addValue(columnNames[j], noYes[code]);
                        break;
                    default:
                        rt.addValue(columnNames[j], properties[j][i]);
                        break;
                }
            }
        }
        return rt;
    }

    /** Fills the rows of the trackspots of one slice. */
    public class MeasureUnit implements Runnable {
        private final FNTDtrackSpots ft;
        private final int channelIdx;
        private final int frameIdx;
        private final int sliceIdx;
        private final int firstRow;
        private final int firstSliceNo;
        private final double nPixelsX;
        private final double nPixelsY;
        private final int rad;
        private final ImageProcessor[] ips;
        /**
         * Must be set before the unit runs, since run counts it down when it finishes.
         */
        private CountDownLatch latch;

        /**
         * @param ips the slice of the original, background and processed image (null where no image)
         */
        public MeasureUnit(FNTDtrackSpots ft, int channelIdx, int frameIdx, int sliceIdx, int firstRow, int firstSliceNo, double nPixelsX, double nPixelsY, int rad, ImageProcessor[] ips) {
            this.ft = ft;
            this.channelIdx = channelIdx;
            this.frameIdx = frameIdx;
            this.sliceIdx = sliceIdx;
            this.firstRow = firstRow;
            this.firstSliceNo = firstSliceNo;
            this.nPixelsX = nPixelsX;
            this.nPixelsY = nPixelsY;
            this.rad = rad;
            this.ips = ips;
        }

        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                int row = firstRow;
                // Rows are written in list order from firstRow on, which uses exactly the count
                // the constructor reserved for this slice.
                for (FNTDtrackSpot p : ft.trackspots[channelIdx][frameIdx][sliceIdx]) {
                    properties[CHANNEL_NO][row] = channelIdx + 1;
                    properties[FRAME_NO][row] = frameIdx + 1;
                    properties[SLICE_NO][row] = sliceIdx + 1;
                    properties[TRACK_NO][row] = p.trackNo;
                    // Indices are stored 1-based; a linked-spot index below zero becomes a number
                    // below 1, so -1 gives 0 in the prev and next columns.
                    properties[TRACKSPOT_NO][row] = p.trackSpotIdx + 1;
                    properties[BELOW_CRIT_DIST][row] = p.belowCriticalDistance;
                    properties[FILTERED_TRACK][row] = p.filteredTrack;
                    properties[VALID_TRACK][row] = p.isInValidTrack() ? 1.0 : 0.0;
                    properties[X_PX][row] = p.iX;
                    properties[Y_PX][row] = p.iY;
                    properties[LX_PX][row] = p.lx;
                    properties[LY_PX][row] = p.ly;
                    properties[LINK_COST][row] = p.cost;
                    properties[NON_PARTICLE_SCORE][row] = p.nonParticleDiscriminationScore;
                    properties[N_PIXELS_X][row] = nPixelsX;
                    properties[N_PIXELS_Y][row] = nPixelsY;
                    properties[N_CHANNELS][row] = ft.getNChannels();
                    properties[N_FRAMES][row] = ft.getNFrames();
                    properties[N_SLICES][row] = ft.getNSlices();
                    properties[FIRST_SLICE_NO][row] = firstSliceNo;
                    properties[M0][row] = p.m0;
                    properties[M1][row] = p.m1;
                    properties[M2][row] = p.m2;
                    properties[M3][row] = p.m3;
                    properties[M4][row] = p.m4;
                    properties[PREV_SLICE_NO][row] = p.prevTrackSpotSliceIdx + 1;
                    properties[PREV_TRACKSPOT_NO][row] = p.prevTrackSpotNo + 1;
                    properties[NEXT_SLICE_NO][row] = p.nextTrackSpotSliceIdx + 1;
                    properties[NEXT_TRACKSPOT_NO][row] = p.nextTrackSpotNo + 1;
                    // Block b goes to ORG + 20*b, so b = 2 writes from column 69 (NET).
                    for (int b = 0; b < ips.length; b++) {
                        measure(ips[b], p, row, ORG + b * NCOLS_BLOCK);
                    }
                    row++;
                }
            } finally {
                latch.countDown();
            }
        }

        // the block of measurements in the window of the trackspot, starting at column col
        private void measure(ImageProcessor ip, FNTDtrackSpot p, int row, int col) {
            // The block is set to NaN first, so a null image or a failed fit leaves NaN in the
            // affected columns.
            for (int i = 0; i < NCOLS_BLOCK; i++) properties[col + i][row] = Double.NaN;
            if (ip == null) return;
            int xc = Math.round(p.iX);
            int yc = Math.round(p.iY);
            // The window is clipped to the image edges, so a trackspot near the border gets fewer
            // pixels; with rad 3 and xc 1, x runs from 0 to 4, 5 columns instead of 7.
            int x0 = Math.max(0, xc - rad), x1 = Math.min(ip.getWidth() - 1, xc + rad);
            int y0 = Math.max(0, yc - rad), y1 = Math.min(ip.getHeight() - 1, yc + rad);
            int n = (x1 - x0 + 1) * (y1 - y0 + 1);
            double[] x = new double[n];
            double[] y = new double[n];
            double[] value = new double[n];
            double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY, sum = 0.0;
            int k = 0;
            for (int yy = y0; yy <= y1; yy++) {
                for (int xx = x0; xx <= x1; xx++) {
                    x[k] = xx;
                    y[k] = yy;
                    value[k] = ip.getPixelValue(xx, yy);
                    max = Math.max(max, value[k]);
                    min = Math.min(min, value[k]);
                    sum += value[k];
                    k++;
                }
            }
            // The mean and standard deviation come from the Welford pass over the window values,
            // while max and sum were collected in the loop above.
            WelfordAlgorithm wa = new WelfordAlgorithm(value);
            properties[col + MAX][row] = max;
            properties[col + MEAN][row] = wa.getMean();
            properties[col + SD][row] = wa.getSD();
            properties[col + SUM][row] = sum;

            // The fits start from a width of half the radius; for example, rad 4 gives 2.
            double sigma = rad / 2.0;
            int[] optimParam = {1000, 1000};
            try {
                // Six start parameters without offset (false): amplitude max, the trackspot
                // centre, equal sigmas and zero rho.
                LeastSquaresOptimizer.Optimum o = new TwoDGaussian(x, y, value, new double[] {max, p.iX, p.iY, sigma, sigma, 0.0}, optimParam, false).doFit();
                double[] v = o.getPoint().toArray();
                double sigmaX = Math.abs(v[3]);
                double sigmaY = Math.abs(v[4]);
                // Making both sigmas positive while multiplying rho by the sign of their product
                // keeps rho*sigmaX*sigmaY equal to v[5]*v[3]*v[4].
                double rho = v[5] * Math.signum(v[3] * v[4]);
                properties[col + INT][row] = v[0];
                // Integral of a bivariate Gaussian; for example, amplitude 10 with sigmas 1 and 1
                // and rho 0 gives 20*pi, about 62.8.
                properties[col + G2D_VOL][row] = v[0] * 2.0 * Math.PI * sigmaX * sigmaY * Math.sqrt(1.0 - rho * rho);
                properties[col + G2D_X0][row] = v[1];
                properties[col + G2D_Y0][row] = v[2];
                // The width is the geometric mean of the two sigmas.
                properties[col + WIDTH][row] = Math.sqrt(sigmaX * sigmaY);
                properties[col + G2D_SIGMA_X][row] = sigmaX;
                properties[col + G2D_SIGMA_Y][row] = sigmaY;
                properties[col + G2D_RHO][row] = rho;
                properties[col + G2D_RMSE][row] = o.getRMS();
            } catch (MathIllegalStateException e) {
                // fit failed: NaN
            }
            try {
                // A second fit with a seventh parameter for a constant offset (true), starting
                // from amplitude max - min and offset min.
                double[] v = new TwoDGaussian(x, y, value, new double[] {max - min, p.iX, p.iY, sigma, sigma, 0.0, min}, optimParam, true).doFit().getPoint().toArray();
                properties[col + G2DO_AMP][row] = v[0];
                // The sigmas of this fit are not made positive first, so the width uses the
                // absolute value of their product.
                properties[col + G2DO_SIGMA][row] = Math.sqrt(Math.abs(v[3] * v[4]));
                properties[col + G2DO_OFFSET][row] = v[6];
            } catch (MathIllegalStateException e) {
                // fit failed: NaN
            }
            // The 1-D fit starts from the same amplitude, width and offset guesses as the offset
            // fit; its results are read from the fit object's fields after doFit.
            Gauss1Dfit g1d = new Gauss1Dfit(x, y, p.iX, p.iY, value, true);
            g1d.doFit(max - min, sigma, min);
            properties[col + G1D_AMP][row] = g1d.amp;
            properties[col + G1D_SIGMA][row] = g1d.sigmaX;
            properties[col + G1D_OFFSET][row] = g1d.offset;
            properties[col + G1D_VOL][row] = g1d.vol;
        }
    }
}
