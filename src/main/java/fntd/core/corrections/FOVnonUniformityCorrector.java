/*
 * Computes one FOV correction factor per track when correctFOVnonUniformity is set; otherwise
 * results stay untouched. For each channel, a quadratic 2D polynomial is fitted to intensity over
 * track position, then evaluated at the frame centre and at every track of that channel. The
 * constructor does all the work, so getCorrectedResults returns the same TrackResults object
 * whether or not it was corrected. Both clamping limits are also written as constant per-track
 * columns beside the factors.
 */
package fntd.core.corrections;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.Fitting.Polynomial2D.TwoDPolynomial;
import Commons.Fitting.Polynomial2D.TwoDPolynomialFunction;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Writes the FOV non-uniformity correction factor of each track: per channel, a 2D polynomial is fitted to
 * mean.int over the track position in its frame; factor = fit at the centre of the field / fit at the track,
 * kept within [fovCorrLowerLimit, fovCorrUpperLimit].
 */
public class FOVnonUniformityCorrector {
    
    final int[] OPTIM_PARAM = {1000, 1000}; // max number of evaluations, max number of iterations
    /**
     * Degree 2 in x and y gives (2+1)*(2+1) = 9 fit coefficients.
     */
    final int POLYNOMIAL_DEGREE = 2;
    
    private final TrackResults results;
    
    public FOVnonUniformityCorrector(TrackResults dfTracks, FNTDoptions options){
        results = dfTracks;
        if(options.correctionOptions.correctFOVnonUniformity){
            FNTDoutput.startMessage("Correcting FOV non-uniformity...");
            correct(options);
            FNTDoutput.finishMessage(false);
        }
    }
    
    public TrackResults getCorrectedResults(){
        return results;
    }
    
    private void correct(FNTDoptions options){
        int nTracks = results.getNTracks();
        int degree = POLYNOMIAL_DEGREE;
        double lowerLimit = options.calibrationOptions.fovCorrLowerLimit;
        double upperLimit = options.calibrationOptions.fovCorrUpperLimit;
        double[] channelNo = results.getColumn(TrackResults.CHANNEL_NO);
        double[] x = results.getColumn(TrackResults.X_MEAN_PX);
        double[] y = results.getColumn(TrackResults.Y_MEAN_PX);
        double[] intensity = results.getColumn(TrackResults.MEAN_INT);
        // The centre comes from the frame size stored with the first track, so at least one track
        // is needed; a 512 x 512 frame gives centre (256, 256).
        double[] centreX = {results.getColumn(TrackResults.N_PIXELS_X)[0]/2.0};
        double[] centreY = {results.getColumn(TrackResults.N_PIXELS_Y)[0]/2.0};
        double[] factor = new double[nTracks];
        // Starting from the existing column keeps the old factor of every track whose channel is
        // skipped below.
        System.arraycopy(results.getColumn(TrackResults.FOV_CORR_FACTOR), 0, factor, 0, nTracks);
        int nChannels = (int)results.getColumn(TrackResults.N_CHANNELS)[0];
        // Channel numbers are one-based, up to the count stored with the first track.
        for(int c=1;c<=nChannels;c++){
            int[] channelIndices = ArrayIndexing.getIndices(c, channelNo, true);
            if(channelIndices==null) continue;
            // tracks without intensity (NaN, all trackspots below critical distance) are left out of the fit
            ArrayList<Integer> fitList = new ArrayList<>();
            for(int i : channelIndices) if(!Double.isNaN(intensity[i])) fitList.add(i);
            int[] fitIndices = fitList.stream().mapToInt(Integer::intValue).toArray();
            // Only the first coefficient starts nonzero, at the mean of the fitted intensities.
            double[] start = new double[(degree+1)*(degree+1)];
            start[0] = ArrayCalc.getMeanValue(ArrayIndexing.getSubArray(intensity, fitIndices));
            TwoDPolynomial fit = new TwoDPolynomial(ArrayIndexing.getSubArray(x, fitIndices), ArrayIndexing.getSubArray(y, fitIndices),
                    ArrayIndexing.getSubArray(intensity, fitIndices), degree, start, OPTIM_PARAM);
            double[] coefficients = fit.doFit().getPoint().toArray();
            double centreValue = new TwoDPolynomialFunction(centreX, centreY, degree).retMVF().value(coefficients)[0];
            // Evaluated at every track of the channel, including those left out of the fit, so
            // tracks with NaN intensity still receive a factor.
            double[] trackValues = new TwoDPolynomialFunction(ArrayIndexing.getSubArray(x, channelIndices),
                    ArrayIndexing.getSubArray(y, channelIndices), degree).retMVF().value(coefficients);
            for(int i=0;i<channelIndices.length;i++){
                // With the default limits 0.5 and 2.0, a centre value of 120 and a track value of
                // 100 give 1.2; a track value of 40 gives 3.0, which is stored as 2.0.
                factor[channelIndices[i]] = Math.max(lowerLimit, Math.min(upperLimit, centreValue/trackValues[i]));
            }
        }
        results.setColumn(factor, TrackResults.FOV_CORR_FACTOR);
        double[] limit = new double[nTracks];
        Arrays.fill(limit, lowerLimit);
        results.setColumn(limit, TrackResults.FOV_LOWER_LIMIT);
        Arrays.fill(limit, upperLimit);
        results.setColumn(limit, TrackResults.FOV_UPPER_LIMIT);
    }
}
