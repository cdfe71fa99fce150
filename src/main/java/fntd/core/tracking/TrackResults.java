/*
 * Builds a table with one row per track, held column-wise in properties, from per-trackspot
 * results grouped by channel, frame and track number. The first constructor runs three steps in
 * fixed order: gatherFromTrackspots allocates the table and fills the per-track summary columns.
 * Next, fitTracks fits straight lines of x and y against actual depth in FitUnit tasks, one per
 * channel and frame, and copies their slopes and intercepts back in the same channel-then-frame
 * order. Last, getDerivedProperties computes positions, angles, lengths, volumes and fluence from
 * those columns. The second constructor instead loads a table written by saveToCSV, and the column
 * index constants, columnNames and columnFormats share one numbering.
 */
package fntd.core.tracking;

import Commons.ArrayCalc;
import Commons.ArrayCasting;
import Commons.ArrayIndexing;
import Commons.WelfordAlgorithm;

import fntd.core.misc.ActualDepthFinder;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.measure.CurveFitter;
import ij.measure.ResultsTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.ArrayUtils;

public final class TrackResults implements Serializable {
    
    /**
     * Header names in column-index order: position i names the column whose constant equals i.
     * writeCSV and getResultsTable use these as headers, so their order and their count of 66 must
     * match the index constants.
     */
    public static final String columnNames[] = 
        {
        "channel.no",
        "frame.no",
        "track.no",
        "valid.track",
        "n.pixels.x",
        "n.pixels.y",
        "n.channels",
        "n.frames",
        "n.slices",
        "first.slice.no",
        "x.start.px",
        "y.start.px",
        "x.end.px",
        "y.end.px",
        "slice.start",
        "slice.end",
        "no.slices",
        "no.trackspots",
        "mean.int",
        "sd.int",
        "mean.width",
        "sd.width",
        "xz.slope",
        "xz.intercept",
        "yz.slope",
        "yz.intercept",
        "x.mean.px",
        "y.mean.px",
        "frame.x",
        "frame.y",
        "x.abs.px",
        "y.abs.px",
        "rel.sd.int",
        "rel.sd.width",
        "x.start.um",
        "x.end.um",
        "y.start.um",
        "y.end.um",
        "z.start.nom.um",
        "z.end.nom.um",
        "z.start.act.um",
        "z.end.act.um",
        "phi.deg",
        "theta.deg",
        "mean.xz.slope",
        "mean.yz.slope",
        "mean.phi.deg", 
        "mean.theta.deg",
        "corr.xz.slope",
        "corr.yz.slope",
        "corr.phi.deg",
        "corr.theta.deg",
        "l.um",
        "l.act.um",
        "a.um2",
        "v.um3",
        "v.act.um3",
        "fluence.cm2",
        "total.fluence.cm2",
        "angular.corr.factor",
        "sens.corr.factor",
        "lower.limit.sens.corr",
        "upper.limit.sens.corr",
        "fov.corr.factor",
        "lower.limit.fov.corr",
        "upper.limit.fov.corr"
        };
    
    final String CF_INT = "%4.0f";
    final String CF_FLOAT = "%7.3f";
    final String CF_EXP = "%5.4e";
    
    /**
     * One printf-style format per column, in the same order as columnNames; getColumnFormat falls
     * back to CF_EXP outside that range.
     */
    final String columnFormats[] = 
        {
        CF_INT,
        CF_INT,
        CF_INT,
        CF_INT,
        CF_FLOAT,
        CF_FLOAT,
        CF_FLOAT,
        CF_FLOAT,
        CF_INT,
        CF_INT,
        CF_INT,
        CF_INT,
        CF_INT,
        CF_INT,
        CF_INT,
        CF_INT,
        CF_INT,
        CF_INT,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_FLOAT,
        CF_FLOAT,
        CF_INT,
        CF_INT,
        CF_FLOAT,
        CF_FLOAT,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_FLOAT,
        CF_FLOAT,
        CF_FLOAT,
        CF_FLOAT,
        CF_FLOAT,
        CF_FLOAT,
        CF_FLOAT,
        CF_FLOAT,
        CF_FLOAT,
        CF_FLOAT,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP,
        CF_EXP
        };
    
    /**
     * Row index of each column in properties. NCOLS_PRIMARY (26) counts columns 0 to 25, filled
     * from trackspots and fits, and also equals the first derived index. NCOLS_DERIVED (33) covers
     * X_MEAN_PX to TOTAL_FLUENCE_CM2 (26 to 58), and NCOLS_RESERVED (7) covers the
     * correction-factor columns 59 to 65. Their sum, 66, is the column count allocated and
     * expected in a CSV.
     */
    public static final int 
        CHANNEL_NO = 0, 
        FRAME_NO = 1, 
        TRACK_NO = 2,
        VALID_TRACK = 3,
        N_PIXELS_X = 4,
        N_PIXELS_Y = 5,
        N_CHANNELS = 6,
        N_FRAMES = 7,
        N_SLICES = 8,
        FIRST_SLICE_NO = 9,
        X_START_PX = 10,
        Y_START_PX = 11,
        X_END_PX = 12,
        Y_END_PX = 13,
        SLICE_START = 14,
        SLICE_END = 15,
        NO_SLICES = 16,
        NO_TRACKSPOTS = 17,
        MEAN_INT = 18,
        SD_INT = 19,
        MEAN_WIDTH = 20,
        SD_WIDTH = 21,
        XZ_SLOPE = 22,
        XZ_INTERCEPT = 23,
        YZ_SLOPE = 24,
        YZ_INTERCEPT = 25,
        NCOLS_PRIMARY = 26,
        X_MEAN_PX = 26,
        Y_MEAN_PX = 27,
        FRAME_X = 28,
        FRAME_Y = 29,
        X_MEAN_ABS_PX = 30,
        Y_MEAN_ABS_PX = 31,
        REL_SD_INT = 32,
        REL_SD_WIDTH = 33,
        X_START_UM = 34,
        X_END_UM = 35,
        Y_START_UM = 36,
        Y_END_UM = 37,
        Z_START_NOM_UM = 38,
        Z_END_NOM_UM = 39,
        Z_START_ACT_UM = 40,
        Z_END_ACT_UM = 41,
        PHI_DEG = 42,
        THETA_DEG = 43,
        MEAN_XZ_SLOPE = 44,
        MEAN_YZ_SLOPE = 45,
        MEAN_PHI_DEG = 46,
        MEAN_THETA_DEG = 47,
        CORR_XZ_SLOPE = 48,
        CORR_YZ_SLOPE = 49,
        CORR_PHI_DEG = 50,
        CORR_THETA_DEG = 51,
        L_UM = 52,
        L_ACT_UM = 53,
        A_UM2 = 54,
        V_UM3 = 55,
        V_ACT_UM3 = 56,
        FLUENCE_CM2 = 57,
        TOTAL_FLUENCE_CM2 = 58,
        NCOLS_DERIVED = 33,
        
        ANGULAR_CORR_FACTOR = 59,
        SENSFLUC_CORR_FACTOR = 60,
        SENSFLUC_LOWER_LIMIT = 61,
        SENSFLUC_UPPER_LIMIT = 62,
        FOV_CORR_FACTOR = 63,
        FOV_LOWER_LIMIT = 64,
        FOV_UPPER_LIMIT = 65,
        
        NCOLS_RESERVED = 7;
    
    /**
     * Column-major table indexed as properties[column][track]; every column has one entry per
     * track, and getNTracks reads the length of column 0.
     */
    private double[][] properties;
    
    /**
     * The three steps must run in this order. fitTracks writes into the array that
     * gatherFromTrackspots allocates, and getDerivedProperties reads the slopes, intercepts and
     * slice columns that both earlier steps fill. InterruptedException comes from waiting on the
     * fit tasks.
     */
    public TrackResults(TrackspotResults dfTrackspots, FNTDoptions options)throws InterruptedException{
        FNTDoutput.startMessage("Computing track properties...");
        FNTDoutput.message("    ...gather trackspot data",0);
        gatherFromTrackspots(dfTrackspots);
        FNTDoutput.message("    ...do linear regression (trajectories)",0);
        fitTracks(dfTrackspots,options);
        FNTDoutput.message("\n    ...derived other properties",0);
        getDerivedProperties(options);
        FNTDoutput.finishMessage(false);
    }     
    
    /**
     * Loads a saved table whose header must have exactly 66 fields and which must hold at least
     * one data row. options is not read here, so derived columns are taken from the file as
     * written.
     */
    public TrackResults(String filename, FNTDoptions options){
        properties = readCSV(filename, NCOLS_PRIMARY+NCOLS_DERIVED+NCOLS_RESERVED, 1);
    }
    
    // reads a table written by writeCSV into [column][row]; it must hold nCols columns and at least minRows rows
    static double[][] readCSV(String filename, int nCols, int minRows){
        File file = new File(filename);
        Scanner inputStream;
        List<List<String>> rows = new ArrayList<>();

       try{
           inputStream = new Scanner(file);
           // Each line, header included, is split on commas. The spaces that writeCSV writes
           // around values stay in the strings and are dropped later by Double.parseDouble, which
           // trims whitespace.
           while(inputStream.hasNext()){
               String row = inputStream.nextLine();
               String[] values = row.split(",");
               rows.add(Arrays.asList(values));
           }
           inputStream.close();
       }catch(FileNotFoundException e){
           FNTDoutput.error("File not found: " + filename);
       }
       // The first line is the header, so there is one data row fewer than there are lines; the
       // header's field count is the check on the column count.
       int nRows = rows.size()-1;
       if(nRows<minRows||rows.get(0).size()!=nCols){
           FNTDoutput.error(filename+" is not a valid trackspots result file!");
       }
       double[][] properties = new double[nCols][nRows];
       // Transposes the row-wise text into the column-major layout of properties: text line i+1
       // becomes track i.
       for(int i=0;i<nRows;i++){
            List<String> row = rows.get(i+1);
            for(int j=0;j<nCols;j++){
                properties[j][i] = Double.parseDouble(row.get(j)); 
            }
       }
       return properties;
    }
    
    public int getNTracks(){
        return properties[0].length;
    }
    
    /**
     * Returns the live table rather than a copy, so writes through the result change this object.
     */
    public double[][] getProperties(){
        return properties;
    }
    
    public String[] getColumnFormats(){
        return columnFormats;
    }
    
    public String getColumnFormat(int colIndex){
        if(colIndex>=0&&colIndex<columnNames.length) return columnFormats[colIndex];
        else return CF_EXP;
    }
    
    public String[] getColumnNames(){
        return columnNames;
    }
    
    public static String getColumnName(int colIndex){
        if(colIndex>=0&&colIndex<columnNames.length) return columnNames[colIndex];
        else return "";
    }
    
    /**
     * Returns the live column array, not a copy.
     */
    public double[] getColumn(int colIndex){ 
        return properties[colIndex];
    }
    
    /**
     * Copies exactly getNTracks values into the existing column; values must hold at least that
     * many, and any extra entries are ignored.
     */
    public void setColumn(double[] values, int colIndex){
        System.arraycopy(values,0,properties[colIndex],0,getNTracks());
    }
    
    public void saveToCSV(String filename) throws IOException{
        writeCSV(filename, columnNames, properties);
    }
    
    /**
     * Writes a header of names joined by ", " and then one line per track, each value followed by
     * a space and separated by ", ", as in "1.0 , 2.5 ". readCSV accepts this form. The whole text
     * is built in memory before a single write, and try-with-resources closes the writer even when
     * writing fails.
     */
    static void writeCSV(String filename, String[] columnNames, double[][] properties) throws IOException{
        StringBuilder builder = new StringBuilder();
        String colNames = "";
        for(int i=0;i<columnNames.length-1;i++){
            colNames += columnNames[i] + ", ";
        }
        colNames += columnNames[columnNames.length-1] + "\n";
        builder.append(colNames);
        // The outer loop runs over tracks (lines of the file) and the inner loop over columns,
        // which turns the column-major array back into rows.
        for(int j=0;j<properties[0].length;j++){
            for(int i=0;i<properties.length;i++){
                builder.append(properties[i][j]).append(" ");
                if(i<properties.length-1) builder.append(", ");
            }
            builder.append("\n");
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))){
            writer.write(builder.toString());
        }
    }
    
    // column indices into curTrackspots refer to the trackspot results table
    private void gatherFromTrackspots(TrackspotResults dfTrackspots){
        // One row is written per unique track found below, so dfTrackspots.getNTracks() must equal
        // that total, or the loop runs past the end of the columns.
        properties = new double[NCOLS_PRIMARY+NCOLS_DERIVED+NCOLS_RESERVED][dfTrackspots.getNTracks()]; //preallocate full memory
        // Rows are numbered by visiting channels, then frames, then each unique track number in
        // the order getUniqueTrackNos returns them. fitTracks copies fit results back in the same
        // channel-then-frame order, which keeps each fit on its own track's row.
        int curTrackIdx = 0;
        for(int channelIdx=0;channelIdx<dfTrackspots.getNChannels();channelIdx++){
            for(int frameIdx=0;frameIdx<dfTrackspots.getNFrames();frameIdx++){
                int[] curTrackNos = dfTrackspots.getUniqueTrackNos(channelIdx,frameIdx);
                if(curTrackNos.length==0) continue;
                for(int i=0;i<curTrackNos.length;i++){
                    int curTrackNo = curTrackNos[i];
                    double [][] curTrackspots = dfTrackspots.getResultsForTrackNo(channelIdx,frameIdx,curTrackNo);
                    // Per-track constants such as channel, frame, image size and first slice are
                    // taken from the track's first trackspot.
                    properties[CHANNEL_NO][curTrackIdx] = curTrackspots[TrackspotResults.CHANNEL_NO][0];
                    properties[FRAME_NO][curTrackIdx] = curTrackspots[TrackspotResults.FRAME_NO][0];
                    properties[TRACK_NO][curTrackIdx] = curTrackNo;
                    // A track is marked valid (1.0) only if every one of its trackspots is flagged
                    // valid; otherwise it gets 0.0.
                    properties[VALID_TRACK][curTrackIdx] = (ArrayCalc.areAllTrue(ArrayCasting.arrayCastToBool(curTrackspots[TrackspotResults.VALID_TRACK])))? 1.0 : 0.0;
                    properties[N_PIXELS_X][curTrackIdx] = curTrackspots[TrackspotResults.N_PIXELS_X][0];
                    properties[N_PIXELS_Y][curTrackIdx] = curTrackspots[TrackspotResults.N_PIXELS_Y][0];
                    properties[N_CHANNELS][curTrackIdx] = curTrackspots[TrackspotResults.N_CHANNELS][0];
                    properties[N_FRAMES][curTrackIdx] = curTrackspots[TrackspotResults.N_FRAMES][0];
                    properties[N_SLICES][curTrackIdx] = curTrackspots[TrackspotResults.N_SLICES][0];
                    properties[FIRST_SLICE_NO][curTrackIdx] = curTrackspots[TrackspotResults.FIRST_SLICE_NO][0];
                    // Slice numbers are boxed so Collections.min, Collections.max and indexOf can
                    // find the extreme slices and where they sit in the trackspot list.
                    Double [] sliceArray = ArrayUtils.toObject(curTrackspots[TrackspotResults.SLICE_NO]);
                    List slices = Arrays.asList(sliceArray);
                    properties[SLICE_START][curTrackIdx] = (double)Collections.min(slices);
                    properties[SLICE_END][curTrackIdx] = (double)Collections.max(slices);
                    // indexOf returns the first trackspot at the lowest slice and the first at the
                    // highest slice; these supply the start and end x/y positions below.
                    int startSliceIdx = slices.indexOf(properties[SLICE_START][curTrackIdx]);
                    int endSliceIdx = slices.indexOf(properties[SLICE_END][curTrackIdx]);
                    // Counted from positions in the trackspot list, not from slice numbers. For
                    // example, spots at slices 3, 4, 5 in that order give indices 0 and 2, and the
                    // value 3.
                    properties[NO_SLICES][curTrackIdx] = (endSliceIdx - startSliceIdx) + 1.0;
                    properties[X_START_PX][curTrackIdx] = curTrackspots[TrackspotResults.X_PX][startSliceIdx];
                    properties[Y_START_PX][curTrackIdx] = curTrackspots[TrackspotResults.Y_PX][startSliceIdx];
                    properties[X_END_PX][curTrackIdx] = curTrackspots[TrackspotResults.X_PX][endSliceIdx];
                    properties[Y_END_PX][curTrackIdx] = curTrackspots[TrackspotResults.Y_PX][endSliceIdx];
                    // The trackspot count is the length of any trackspot column; column 0 is used.
                    properties[NO_TRACKSPOTS][curTrackIdx] = curTrackspots[0].length;
                    // Mean and SD of net intensity use only the trackspots that
                    // ArrayIndexing.getIndices selects by matching the BELOW_CRIT_DIST column
                    // against FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO.
                    double[] intensities = ArrayIndexing.getSubArray(curTrackspots[TrackspotResults.NET + TrackspotResults.INT],ArrayIndexing.getIndices(FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO,curTrackspots[TrackspotResults.BELOW_CRIT_DIST],true));
                    WelfordAlgorithm wa = new WelfordAlgorithm(intensities);
                    properties[MEAN_INT][curTrackIdx] = wa.getMean();
                    properties[SD_INT][curTrackIdx] = wa.getSD();
                    // Widths use the same trackspot selection as intensities, so both statistics
                    // come from the same spots.
                    double[] widths = ArrayIndexing.getSubArray(curTrackspots[TrackspotResults.NET + TrackspotResults.WIDTH],ArrayIndexing.getIndices(FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO,curTrackspots[TrackspotResults.BELOW_CRIT_DIST],true));
                    wa = new WelfordAlgorithm(widths);
                    properties[MEAN_WIDTH][curTrackIdx] = wa.getMean();
                    properties[SD_WIDTH][curTrackIdx] = wa.getSD();
                    // Correction factors start at 1.0, which leaves a value unchanged when
                    // multiplied, and their limits start at 0.0; no later step of the constructor
                    // changes them.
                    properties[ANGULAR_CORR_FACTOR][curTrackIdx] = 1.0;
                    properties[SENSFLUC_CORR_FACTOR][curTrackIdx] = 1.0;
                    properties[SENSFLUC_UPPER_LIMIT][curTrackIdx] = 0.0;
                    properties[SENSFLUC_LOWER_LIMIT][curTrackIdx] = 0.0;
                    properties[FOV_CORR_FACTOR][curTrackIdx] = 1.0;
                    properties[FOV_UPPER_LIMIT][curTrackIdx] = 0.0;
                    properties[FOV_LOWER_LIMIT][curTrackIdx] = 0.0;
                    curTrackIdx++;
                }
            }
        }
    }
    
    private void fitTracks(TrackspotResults dfTrackspots, FNTDoptions options)throws InterruptedException{
        int nFrames = dfTrackspots.getNFrames();
        int nChannels = dfTrackspots.getNChannels();
        int totalFrames = nFrames*nChannels;

        boolean parallel = true;
        if(parallel){
            // The pool size is one less than the available processors and at least one; for
            // example, 8 processors give 7 threads.
            ExecutorService exec = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()-1));
            // The latch counts one per channel-frame task, and each FitUnit counts it down once on
            // every path through run. await returns only when all tasks have finished, which also
            // makes their result fields visible to this thread.
            CountDownLatch latch = new CountDownLatch(totalFrames);
            FitUnit[] runnables = new FitUnit[totalFrames];
            int rIndex = 0;
            for(int channelIdx=0;channelIdx<nChannels;channelIdx++){
                for(int frameIdx=0;frameIdx<nFrames;frameIdx++){
                    runnables[rIndex++] = new FitUnit(channelIdx,frameIdx,dfTrackspots,options);
                }
            }
            FNTDoutput fp = new FNTDoutput();
            // A progress thread watches the same latch to report completed tasks out of
            // totalFrames.
            fp.startProgressThread(latch, totalFrames);
            for(FitUnit r:runnables){
                r.setLatch(latch);
                exec.execute(r);
            }
            latch.await();
            exec.shutdown();
            fp.stopProgressThread();
            // Results are collected in the same channel-then-frame order that gatherFromTrackspots
            // used to number rows, so trackIndex advances by each task's track count. For example,
            // tasks with 3, 0 and 2 tracks fill rows 0 to 2 and then 3 to 4.
            rIndex = 0;
            int trackIndex = 0;
            for(int i=0;i<nChannels;i++){
                for(int j=0;j<nFrames;j++){
                    int nTracks = runnables[rIndex].getNTracks();
                    System.arraycopy(runnables[rIndex].getXZIntercept(),0,properties[XZ_INTERCEPT],trackIndex,nTracks);
                    System.arraycopy(runnables[rIndex].getYZIntercept(),0,properties[YZ_INTERCEPT],trackIndex,nTracks);
                    System.arraycopy(runnables[rIndex].getXZSlope(),0,properties[XZ_SLOPE],trackIndex,nTracks);
                    System.arraycopy(runnables[rIndex].getYZSlope(),0,properties[YZ_SLOPE],trackIndex,nTracks);
                    trackIndex += nTracks;
                    rIndex++;
                }
            }
        }else{
            int trackIndex = 0;
            for(int channelIdx=0;channelIdx<nChannels;channelIdx++){
                for(int frameIdx=0;frameIdx<nFrames;frameIdx++){
                    // Runs one task at a time on its own single-thread executor and waits on a
                    // one-count latch before reading that task's results.
                    Executor exec = Executors.newSingleThreadExecutor();
                    FitUnit runnable = new FitUnit(channelIdx,frameIdx,dfTrackspots,options);
                    CountDownLatch latch = new CountDownLatch(1);
                    runnable.setLatch(latch);
                    exec.execute(runnable);
                    latch.await();
                    int nTracks = runnable.getNTracks();
                    System.arraycopy(runnable.getXZIntercept(),0,properties[XZ_INTERCEPT],trackIndex,nTracks);
                    System.arraycopy(runnable.getYZIntercept(),0,properties[YZ_INTERCEPT],trackIndex,nTracks);
                    System.arraycopy(runnable.getXZSlope(),0,properties[XZ_SLOPE],trackIndex,nTracks);
                    System.arraycopy(runnable.getYZSlope(),0,properties[YZ_SLOPE],trackIndex,nTracks);
                    trackIndex += nTracks;
                }
            }
        }
   }
    
    public class FitUnit implements Runnable { //This class does not(!) support synchronized access to results, always use the getters AFTER the latch counted down!!!
        private final int channelIdx;
        private final int frameIdx;
        private CountDownLatch latch;
        private final TrackspotResults dfTrackspots;
        private final FNTDoptions options;
        /**
         * Result arrays and count are written by run and must be read only after the latch has
         * counted down; after run, nTracks equals each array's length.
         */
        double[] xzIntercept;
        double[] xzSlope;
        double[] yzIntercept;
        double[] yzSlope;
        int nTracks;

        /**
         * Stores the channel and frame to fit. setLatch must be called before run executes,
         * because run counts that latch down.
         */
        public FitUnit(int orgChannelIdx, int orgFrameIdx, TrackspotResults dfTrackspots, FNTDoptions options) {
            channelIdx = orgChannelIdx;
            frameIdx = orgFrameIdx;
            this.dfTrackspots = dfTrackspots;
            this.options = options;
        }

        public int getNTracks(){
            return nTracks;
        }
        
        public double[] getXZIntercept(){
            return xzIntercept;
        }
        
        public double[] getYZIntercept(){
            return yzIntercept;
        }
        
        public double[] getXZSlope(){
            return xzSlope;
        }
        
        public double[] getYZSlope(){
            return yzSlope;
        }
        
        public void setLatch(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            // Fetches this channel and frame's track numbers in the same order
            // gatherFromTrackspots visits them, so result index i matches that step's row order.
            int[] curTrackNos = dfTrackspots.getUniqueTrackNos(channelIdx,frameIdx);
            nTracks = curTrackNos.length;
            // With no tracks, empty arrays are published so the copy in fitTracks moves zero
            // values. The latch is still counted down so the waiting thread is released.
            if(nTracks == 0){
                xzIntercept = new double[0];
                yzIntercept = new double[0];
                xzSlope = new double[0];
                yzSlope = new double[0];
                latch.countDown();
                return;
            }
            ArrayList<Double> xzInterceptList = new ArrayList<>();
            ArrayList<Double> yzInterceptList = new ArrayList<>();
            ArrayList<Double> xzSlopeList = new ArrayList<>();
            ArrayList<Double> yzSlopeList = new ArrayList<>();
            for(int i=0;i<nTracks;i++){
                int curTrackNo = curTrackNos[i];
                double [][] curTrackspots = dfTrackspots.getResultsForTrackNo(channelIdx,frameIdx,curTrackNo);
                // Positions are converted from pixels to µm using the x and y voxel sizes.
                double[] x_um = getX_um(curTrackspots[TrackspotResults.X_PX], options);
                double[] y_um = getY_um(curTrackspots[TrackspotResults.Y_PX], options);
                // Relative slice numbers become absolute ones; with FIRST_SLICE_NO 5, slice 1
                // becomes 5 and slice 3 becomes 7.
                double sliceOffset = curTrackspots[TrackspotResults.FIRST_SLICE_NO][0] - 1.0;
                double[] trueSliceNo = new double[x_um.length];
                ArrayCalc.addToArray(curTrackspots[TrackspotResults.SLICE_NO],sliceOffset,trueSliceNo);
                // Depths come from ActualDepthFinder, which takes the slice number and the lateral
                // x/y position of each spot.
                double[] zActual_um = getActualZ_um(trueSliceNo, x_um, y_um, options);
                if(curTrackspots[0].length>1){//need at least two values for linear regression
                    // CurveFitter.STRAIGHT_LINE fits y = a + b·x and returns a then b. Depth is
                    // the independent variable here, giving x = intercept + slope·z; the same is
                    // done for y.
                    CurveFitter cfx = new CurveFitter(zActual_um,x_um);
                    cfx.doFit(CurveFitter.STRAIGHT_LINE);
                    double[] xParam = cfx.getParams();
                    xzInterceptList.add(xParam[0]);
                    xzSlopeList.add(xParam[1]);
                    CurveFitter cfy = new CurveFitter(zActual_um,y_um);
                    cfy.doFit(CurveFitter.STRAIGHT_LINE);
                    double[] yParam = cfy.getParams();
                    yzInterceptList.add(yParam[0]);
                    yzSlopeList.add(yParam[1]);
                }else{//a single trackspot gives a track perpendicular to the surface
                    // The spot's own position becomes the intercept, so with slope 0 the line
                    // passes through it at every depth.
                    xzInterceptList.add(x_um[0]);
                    xzSlopeList.add(0.0);
                    yzInterceptList.add(y_um[0]);
                    yzSlopeList.add(0.0);
                }
            }
            // Each track adds exactly one entry in either branch, so this equals the count from
            // getUniqueTrackNos.
            nTracks = xzInterceptList.size();
            xzIntercept = new double[nTracks];
            yzIntercept = new double[nTracks];
            xzSlope = new double[nTracks];
            yzSlope = new double[nTracks];
            for(int i=0;i<xzInterceptList.size();i++){
                xzIntercept[i] = xzInterceptList.get(i);
                yzIntercept[i] = yzInterceptList.get(i);
                xzSlope[i] = xzSlopeList.get(i);
                yzSlope[i] = yzSlopeList.get(i);
            }
            // Counted down only after all four arrays and nTracks are set, so a reader that has
            // passed await sees complete results.
            latch.countDown();
        }
    }
    
    /**
     * Fills the derived columns in an order where each step reads only columns set earlier. The
     * order is: mean positions, frame tiling, relative spreads, depths, start and end positions,
     * angles, tilt-corrected angles, lengths, volumes and fluence. Returns the same properties
     * array it fills.
     */
    private double[][] getDerivedProperties(FNTDoptions options){
        // Mean x and y are the midpoints of the start and end pixel positions.
        properties[X_MEAN_PX] = getXMean();
        properties[Y_MEAN_PX] = getYMean();
        double[] meanX = properties[X_MEAN_PX];
        double[] meanY = properties[Y_MEAN_PX];
        double[] frameNo = properties[FRAME_NO];
        // Frames are treated as a square grid of tiles: the highest frame number is the tile
        // count, and its square root is the number of tiles per side. For example, 9 frames give a
        // 3 x 3 grid.
        double nFrames = ArrayCalc.getMaxValue(frameNo);
        double nFramesX = Math.sqrt(nFrames);
        double nFramesY = nFramesX;
        // Image size in pixels is taken from the first track and used for every track.
        double nPixelsX = properties[N_PIXELS_X][0];
        double nPixelsY = properties[N_PIXELS_Y][0];
        double[] frameNoX = new double[frameNo.length];
        double[] frameNoY = new double[frameNo.length];
        double[] absX = new double[frameNo.length];
        double[] absY = new double[frameNo.length];
        // Frames run row by row through the grid. With 3 tiles per side, frame 5 gives frameNoY =
        // ceil(5/3) = 2 and frameNoX = 5 - 1·3 = 2, so absolute x is one image width plus meanX.
        if(nFramesX>1.0||nFramesY>1.0){
            for(int i=0;i<frameNo.length;i++){
                frameNoY[i] = Math.ceil(frameNo[i]/nFramesX);
                frameNoX[i] = frameNo[i]-(frameNoY[i]-1.0)*nFramesX;
                absX[i] = nPixelsX*(frameNoX[i]-1.0)+meanX[i];
                absY[i] = nPixelsY*(frameNoY[i]-1.0)+meanY[i];
            }
        }else{
            // With at most one frame, every track lies in tile (1,1) and its absolute position
            // equals its mean position.
            for(int i=0;i<frameNo.length;i++){
                frameNoX[i] = 1.0;
                frameNoY[i] = 1.0;
                absX[i] = meanX[i];
                absY[i] = meanY[i];
            }
        }
        // Copied into the columns that gatherFromTrackspots allocated rather than replacing those
        // arrays.
        System.arraycopy(frameNoX, 0, properties[FRAME_X], 0, frameNoX.length);
        System.arraycopy(frameNoY, 0, properties[FRAME_Y], 0, frameNoY.length);
        System.arraycopy(absX, 0, properties[X_MEAN_ABS_PX], 0, absX.length);
        System.arraycopy(absY, 0, properties[Y_MEAN_ABS_PX], 0, absY.length);
        properties[REL_SD_INT] = getRelSdIntensity();
        properties[REL_SD_WIDTH] = getRelSdWidth();
        // Start and end depths are converted at lateral position (0,0) for every track.
        double[] zeroes = new double[getNTracks()];
        Arrays.fill(zeroes , 0.0);
        double[] zStart = new double[getNTracks()];
        double[] zEnd = new double[getNTracks()];
        // The first track's slice offset turns relative slices into absolute ones, and start and
        // end are widened by half a slice each. For example, slices 3 to 6 with first slice 1 give
        // 2.5 and 6.5.
        double sliceOffset = properties[FIRST_SLICE_NO][0] - 1.0;
        ArrayCalc.addToArray(properties[SLICE_START],sliceOffset-0.5,zStart);
        ArrayCalc.addToArray(properties[SLICE_END],sliceOffset+0.5,zEnd);
        // Nominal depths ignore refraction; actual depths go through ActualDepthFinder with the
        // configured optics.
        properties[Z_START_NOM_UM] = getNominalZ_um(zStart, zeroes, zeroes, options);
        properties[Z_START_ACT_UM] = getActualZ_um(zStart, zeroes, zeroes, options);
        properties[Z_END_NOM_UM] = getNominalZ_um(zEnd, zeroes, zeroes, options);
        properties[Z_END_ACT_UM] = getActualZ_um(zEnd, zeroes, zeroes, options);
        // Each track's fitted lines are evaluated at its actual start and end depths to give start
        // and end x and y in µm.
        ArrayCalc.linEqArray(properties[XZ_SLOPE], properties[Z_START_ACT_UM], properties[XZ_INTERCEPT], properties[X_START_UM]);
        ArrayCalc.linEqArray(properties[YZ_SLOPE], properties[Z_START_ACT_UM], properties[YZ_INTERCEPT], properties[Y_START_UM]);
        ArrayCalc.linEqArray(properties[XZ_SLOPE], properties[Z_END_ACT_UM], properties[XZ_INTERCEPT], properties[X_END_UM]);
        ArrayCalc.linEqArray(properties[YZ_SLOPE], properties[Z_END_ACT_UM], properties[YZ_INTERCEPT], properties[Y_END_UM]);
        properties[PHI_DEG] = getAzimuth_deg(properties[XZ_SLOPE], properties[YZ_SLOPE]);
        properties[THETA_DEG] = getPolar_deg(properties[XZ_SLOPE], properties[YZ_SLOPE]);
        // Mean slopes over all tracks are stored in every row, and the angles of that mean
        // direction are repeated per row.
        double mean_xzSlope = ArrayCalc.getMeanValue(properties[XZ_SLOPE]);
        double mean_yzSlope = ArrayCalc.getMeanValue(properties[YZ_SLOPE]);
        Arrays.fill(properties[MEAN_XZ_SLOPE], mean_xzSlope);
        Arrays.fill(properties[MEAN_YZ_SLOPE], mean_yzSlope);
        properties[MEAN_PHI_DEG] = getAzimuth_deg(properties[MEAN_XZ_SLOPE], properties[MEAN_YZ_SLOPE]);
        properties[MEAN_THETA_DEG] = getPolar_deg(properties[MEAN_XZ_SLOPE], properties[MEAN_YZ_SLOPE]);
        // With tilt correction, the mean slope is subtracted so slopes are relative to the average
        // track direction. In either branch, the configured slope offsets are then subtracted.
        if(options.sampleOptions.surfaceParam_tiltCorrection){
            ArrayCalc.addToArray(properties[XZ_SLOPE], -1.0 * mean_xzSlope, properties[CORR_XZ_SLOPE]);
            ArrayCalc.addToArray(properties[YZ_SLOPE], -1.0 * mean_yzSlope, properties[CORR_YZ_SLOPE]);
        }else{
            System.arraycopy(properties[XZ_SLOPE],0,properties[CORR_XZ_SLOPE],0,getNTracks());
            System.arraycopy(properties[YZ_SLOPE],0,properties[CORR_YZ_SLOPE],0,getNTracks());
        }
        ArrayCalc.addToArray(properties[CORR_XZ_SLOPE], -1.0*options.sampleOptions.surfaceParam_xzSlopeOffset, properties[CORR_XZ_SLOPE]);
        ArrayCalc.addToArray(properties[CORR_YZ_SLOPE], -1.0*options.sampleOptions.surfaceParam_yzSlopeOffset, properties[CORR_YZ_SLOPE]);       
        properties[CORR_PHI_DEG] = getAzimuth_deg(properties[CORR_XZ_SLOPE], properties[CORR_YZ_SLOPE]);
        properties[CORR_THETA_DEG] = getPolar_deg(properties[CORR_XZ_SLOPE], properties[CORR_YZ_SLOPE]);
        // Length is the 3D distance between start and end points, built up in tmp from squared x,
        // y and z differences. L_UM uses nominal depths and L_ACT_UM actual depths; for example,
        // differences of 3, 4 and 12 µm give sqrt(9+16+144) = 13 µm.
        double[] tmp = new double[getNTracks()];
        ArrayCalc.subArrays(properties[X_END_UM],properties[X_START_UM],tmp);
        ArrayCalc.multArrays(tmp, tmp, properties[L_UM]);
        ArrayCalc.subArrays(properties[Y_END_UM],properties[Y_START_UM],tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp,properties[L_UM],properties[L_UM]);
        ArrayCalc.subArrays(properties[Z_END_NOM_UM],properties[Z_START_NOM_UM],tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp,properties[L_UM],properties[L_UM]);
        ArrayCalc.sqrtArray(properties[L_UM], properties[L_UM]);
        ArrayCalc.subArrays(properties[X_END_UM],properties[X_START_UM],tmp);
        ArrayCalc.multArrays(tmp, tmp, properties[L_ACT_UM]);
        ArrayCalc.subArrays(properties[Y_END_UM],properties[Y_START_UM],tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp,properties[L_ACT_UM],properties[L_ACT_UM]);
        ArrayCalc.subArrays(properties[Z_END_ACT_UM],properties[Z_START_ACT_UM],tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp,properties[L_ACT_UM],properties[L_ACT_UM]);
        ArrayCalc.sqrtArray(properties[L_ACT_UM], properties[L_ACT_UM]);
        // The area is the field of one image: voxel size times pixel count in x and y, taken from
        // the first track.
        double a_um2 = options.sampleOptions.voxelSize_x_um * properties[N_PIXELS_X][0] * options.sampleOptions.voxelSize_y_um * properties[N_PIXELS_Y][0];
        Arrays.fill(properties[A_UM2], a_um2);
        // The nominal volume spans N_SLICES-1 slice spacings. The actual volume spans from the
        // smallest actual start depth to the largest actual end depth over all tracks.
        Arrays.fill(properties[V_UM3], a_um2 * options.sampleOptions.voxelSize_z_um * (properties[N_SLICES][0]-1.0));
        Arrays.fill(properties[V_ACT_UM3], a_um2 * (ArrayCalc.getMaxValue(properties[Z_END_ACT_UM])-ArrayCalc.getMinValue(properties[Z_START_ACT_UM])));
        // Track length divided by nominal volume gives each track's fluence in µm^-2; for example,
        // a 10 µm track in 1000 µm^3 gives 0.01 µm^-2.
        ArrayCalc.divArrays(properties[L_UM], properties[V_UM3], properties[FLUENCE_CM2]);
        properties[FLUENCE_CM2] = ArrayCalc.multArray(properties[FLUENCE_CM2],1e8/nFrames); //converts um^-2 to cm^-2 and averages over frames
        // Total fluence is the sum of the per-track values and is repeated in every row.
        double totalFluence = 0.0;
        for(int i=0;i<properties[FLUENCE_CM2].length;i++) totalFluence += properties[FLUENCE_CM2][i];
        Arrays.fill(properties[TOTAL_FLUENCE_CM2], totalFluence);
        
        return properties;
    }
    
    /**
     * Scales pixel coordinates by the x voxel size; getY_um does the same with the y size.
     */
    private double[] getX_um(double[] x_px, FNTDoptions options){
        return ArrayCalc.multArray(x_px,options.sampleOptions.voxelSize_x_um);
    }
    
    private double[] getY_um(double[] y_px, FNTDoptions options){
        return ArrayCalc.multArray(y_px,options.sampleOptions.voxelSize_y_um);
    }
    
    private double[] getNominalZ_um(double[] slice_no, double[] x_um, double[] y_um, FNTDoptions options){
        // The depth finder is given options built from options with numerical aperture and both
        // refractive indices set to 1.0, so the depth it returns carries no refraction correction.
        FNTDoptions noRefractionOptions = new FNTDoptions(options);
        noRefractionOptions.sampleOptions.opticalParam_NumAp = 1.0;
        noRefractionOptions.sampleOptions.opticalParam_n1 = 1.0;
        noRefractionOptions.sampleOptions.opticalParam_n2 = 1.0;
        return ActualDepthFinder.getActualDepths_um(slice_no,x_um,y_um,noRefractionOptions);
    }
    
    private double[] getActualZ_um(double[] slice_no, double[] x_um, double[] y_um, FNTDoptions options){
        return ActualDepthFinder.getActualDepths_um(slice_no,x_um,y_um,options);
    }
    
    /**
     * Azimuth in degrees from atan2(yz, xz), ranging from -180 to 180; zero slopes give 0, and xz
     * 0 with yz 1 gives 90.
     */
    private double[] getAzimuth_deg(double[] xzSlope, double[] yzSlope){
        double[] phi_deg = new double[getNTracks()];
        for(int i=0;i<phi_deg.length;i++){
            if(xzSlope[i]==0.0&&yzSlope[i]==0.0) phi_deg[i] = 0.0;
            else phi_deg[i] = 180.0/Math.PI*Math.atan2(yzSlope[i],xzSlope[i]);
        }
        return phi_deg;
    }
    
    /**
     * Polar angle from the vertical: 90 minus atan(1/r) in degrees, where r is the slope
     * magnitude. For r = 1 this gives 45. For r = 0, 1/0 is infinity and atan gives 90, so a
     * vertical track gets 0.
     */
    private double[] getPolar_deg(double[] xzSlope, double[] yzSlope){
        double[] theta_deg = new double[getNTracks()];
        for(int i=0;i<theta_deg.length;i++){
            theta_deg[i] = 90.0-180.0/Math.PI*Math.atan(1.0/Math.sqrt(xzSlope[i]*xzSlope[i]+yzSlope[i]*yzSlope[i]));
        }
        return theta_deg;
    }
    
    /**
     * Inclusive slice span from start and end slice numbers; for example, 3 to 6 gives 4.
     */
    private double[] getNSlices(){
        double[] nSlices = new double[getNTracks()];
        ArrayCalc.subArrays(properties[SLICE_END],properties[SLICE_START],nSlices);
        ArrayCalc.addToArray(nSlices, 1.0, nSlices);
        return nSlices;
    }
    
    private double[] getXMean(){ //mean of start/end
        double[] xMean = new double[getNTracks()];
        ArrayCalc.avgArray(properties[X_START_PX], properties[X_END_PX], xMean);
        return xMean;
    }
    
    private double[] getYMean(){ //mean of start/end
        double[] yMean = new double[getNTracks()];
        ArrayCalc.avgArray(properties[Y_START_PX], properties[Y_END_PX], yMean);
        return yMean;
    }
    
    /**
     * Standard deviation divided by mean per track; for example, SD 5 over mean 50 gives 0.1.
     */
    private double[] getRelSdIntensity(){ //relative standard deviation of intensity
        double[] relSdIntensity = new double[getNTracks()];
        ArrayCalc.divArrays(properties[SD_INT], properties[MEAN_INT], relSdIntensity);
        return relSdIntensity;
    }
    
    private double[] getRelSdWidth(){ //relative standard deviation of width
        double[] relSdWidth = new double[getNTracks()];
        ArrayCalc.divArrays(properties[SD_WIDTH], properties[MEAN_WIDTH], relSdWidth);
        return relSdWidth;
    }
    
    /**
     * Builds an ImageJ ResultsTable with one row per track and one column per property, named from
     * columnNames. VALID_TRACK is shown as No or Yes by using its 0/1 value as the array index.
     */
    public ResultsTable getResultsTable(){
        ResultsTable rt = new ResultsTable();
        for(int i=0;i<properties[0].length;i++){
            rt.incrementCounter();
            for(int j=0;j<properties.length;j++){
                switch(j){
                    case VALID_TRACK:
                        String[] noYes = {"No","Yes"};
                        rt.addValue(TrackResults.getColumnName(j),noYes[(int)properties[j][i]]);
                        break;
                    default:
                        rt.addValue(TrackResults.getColumnName(j),properties[j][i]);
                        break;
                }
            }
        }
        return rt;
     }    
    
}
