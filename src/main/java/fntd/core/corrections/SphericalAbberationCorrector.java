/*
 * Scales the net trackspot intensities in the array from getProperties, per channel, when
 * correctSphericalAberration is set. Depths below the surface come from ActualDepthFinder. Each
 * intensity is multiplied by the fitted straight line at depth 0 divided by the line at its own
 * depth.
 */
package fntd.core.corrections;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;

import fntd.core.misc.ActualDepthFinder;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackspotResults;

import ij.measure.CurveFitter;

/**
 * Corrects the trackspot intensity (net.int) for its loss with depth caused by spherical aberration:
 * per channel, a straight line is fitted to intensity over actual depth and each intensity is scaled
 * to the fitted value at the surface (depth 0).
 */
public class SphericalAbberationCorrector {
    
    /**
     * Column index of the net intensity, formed from two offsets defined in TrackspotResults.
     */
    private static final int INTENSITY = TrackspotResults.NET + TrackspotResults.INT;
    
    private final TrackspotResults results;
    
    public SphericalAbberationCorrector(TrackspotResults dfTrackspots, FNTDoptions options){
        results = dfTrackspots;
        if(options.correctionOptions.correctSphericalAberration){
            FNTDoutput.startMessage("Correcting spherical aberration...");
            correct(options);
            FNTDoutput.finishMessage(false);
        }
    }
    
    public TrackspotResults getCorrectedResults(){
        return results;
    }
    
    private void correct(FNTDoptions options){
        double[][] properties = results.getProperties();
        int nTrackspots = properties[TrackspotResults.CHANNEL_NO].length;
        double[] sliceNo = new double[nTrackspots];
        // The absolute slice is SLICE_NO + FIRST_SLICE_NO - 1; slice 3 of a trackspot that starts
        // at slice 5 lies at slice 7.
        ArrayCalc.addArrays(properties[TrackspotResults.SLICE_NO], properties[TrackspotResults.FIRST_SLICE_NO], sliceNo);
        ArrayCalc.addToArray(sliceNo, -1.0, sliceNo);
        double[] x_um = ArrayCalc.multArray(properties[TrackspotResults.X_PX], options.sampleOptions.voxelSize_x_um);
        double[] y_um = ArrayCalc.multArray(properties[TrackspotResults.Y_PX], options.sampleOptions.voxelSize_y_um);
        double[] depth_um = ActualDepthFinder.getActualDepths_um(sliceNo, x_um, y_um, options);
        for(int channelNo=1;channelNo<=results.getNChannels();channelNo++){
            int[] channelIndices = ArrayIndexing.getIndices(channelNo, properties[TrackspotResults.CHANNEL_NO], true);
            if(channelIndices==null) continue;
            // fit only trackspots that TrackResults averages (not below critical distance)
            int[] fitIndices = ArrayIndexing.get2Indices(channelNo, properties[TrackspotResults.CHANNEL_NO], true, 0.0, properties[TrackspotResults.BELOW_CRIT_DIST], true);
            // With no trackspot of this channel at BELOW_CRIT_DIST 0, the channel stays unscaled.
            if(fitIndices==null) continue;
            CurveFitter cf = new CurveFitter(ArrayIndexing.getSubArray(depth_um, fitIndices), ArrayIndexing.getSubArray(properties[INTENSITY], fitIndices));
            cf.doFit(CurveFitter.STRAIGHT_LINE);
            double[] param = cf.getParams();
            for(int i : channelIndices){
                // ImageJ's straight line is a + b*x, so param[0] is the value at depth 0. With a =
                // 100, b = -2 and depth 10 um, f is 80 and the intensity is multiplied by 1.25.
                // All trackspots of the channel are scaled, also those left out of the fit.
                properties[INTENSITY][i] *= param[0] / cf.f(param, depth_um[i]);
            }
        }
    }
}
