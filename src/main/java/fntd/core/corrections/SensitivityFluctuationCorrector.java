/*
 * Computes one factor per track that evens out intensity between the frames of a channel, when
 * correctSensitivityFluctuation is set. It reads the FOV factor column, so
 * FOVnonUniformityCorrector must run first for those factors to enter the means. Factors go into
 * SENSFLUC_CORR_FACTOR, and the limits go into two constant columns.
 */
package fntd.core.corrections;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;

import java.util.Arrays;

/**
 * Writes the sensitivity fluctuation correction factor of each track: per channel, the mean intensity of all
 * tracks divided by the mean intensity of the tracks in the track's frame, kept within
 * [sensCorrLowerLimit, sensCorrUpperLimit]. Intensities are mean.int times the FOV correction factor.
 */
public class SensitivityFluctuationCorrector {
    
    private final TrackResults results;
    
    public SensitivityFluctuationCorrector(TrackResults dfTracks, FNTDoptions options){
        results = dfTracks;
        if(options.correctionOptions.correctSensitivityFluctuation){
            FNTDoutput.startMessage("Correcting sensitivity fluctuation...");
            correct(options);
            FNTDoutput.finishMessage(false);
        }
    }
    
    public TrackResults getCorrectedResults(){
        return results;
    }
    
    private void correct(FNTDoptions options){
        int nTracks = results.getNTracks();
        double lowerLimit = options.calibrationOptions.sensCorrLowerLimit;
        double upperLimit = options.calibrationOptions.sensCorrUpperLimit;
        double[] channelNo = results.getColumn(TrackResults.CHANNEL_NO);
        double[] frameNo = results.getColumn(TrackResults.FRAME_NO);
        double[] intensity = new double[nTracks];
        // Intensity per track is mean.int times its current FOV factor.
        ArrayCalc.multArrays(results.getColumn(TrackResults.MEAN_INT), results.getColumn(TrackResults.FOV_CORR_FACTOR), intensity);
        double[] factor = new double[nTracks];
        // Copying the old column keeps the factor of tracks in channels or frames that are
        // skipped.
        System.arraycopy(results.getColumn(TrackResults.SENSFLUC_CORR_FACTOR), 0, factor, 0, nTracks);
        int nChannels = (int)results.getColumn(TrackResults.N_CHANNELS)[0];
        int nFrames = (int)results.getColumn(TrackResults.N_FRAMES)[0];
        for(int c=1;c<=nChannels;c++){
            int[] channelIndices = ArrayIndexing.getIndices(c, channelNo, true);
            if(channelIndices==null) continue;
            double allMean = getMean(intensity, channelIndices);
            for(int f=1;f<=nFrames;f++){
                // Tracks of channel c and frame f, both one-based; null when that pair has no
                // tracks.
                int[] frameIndices = ArrayIndexing.get2Indices(c, channelNo, true, f, frameNo, true);
                if(frameIndices==null) continue;
                // With limits 0.5 and 2.0, a channel mean of 100 and a frame mean of 80 give 1.25;
                // a frame mean of 40 gives 2.5, kept at 2.0.
                double frameFactor = Math.max(lowerLimit, Math.min(upperLimit, allMean/getMean(intensity, frameIndices)));
                for(int i : frameIndices) factor[i] = frameFactor;
            }
        }
        results.setColumn(factor, TrackResults.SENSFLUC_CORR_FACTOR);
        double[] limit = new double[nTracks];
        Arrays.fill(limit, lowerLimit);
        results.setColumn(limit, TrackResults.SENSFLUC_LOWER_LIMIT);
        Arrays.fill(limit, upperLimit);
        results.setColumn(limit, TrackResults.SENSFLUC_UPPER_LIMIT);
    }
    
    // mean of the values at indices, tracks without intensity (NaN, all trackspots below critical distance) left out
    private static double getMean(double[] values, int[] indices){
        double sum = 0.0;
        int n = 0;
        for(int i : indices){
            if(Double.isNaN(values[i])) continue;
            sum += values[i];
            n++;
        }
        // If every value is NaN, n stays 0 and the result is 0/0 = NaN; Math.min and Math.max pass
        // NaN through, so the whole frame gets a NaN factor.
        return sum/n;
    }
}
