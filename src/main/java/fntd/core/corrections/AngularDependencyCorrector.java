package fntd.core.corrections;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;

/**
 * Writes the angular correction factor of each track: a track tilted by the (corrected) polar angle theta
 * crosses each slice along a path 1/cos(theta) longer, so
 * factor = 1 / (1 + angularCorrCoefficient * (1/cos(theta) - 1)).
 */
public class AngularDependencyCorrector {
    
    private final TrackResults results;
    
    public AngularDependencyCorrector(TrackResults dfTracks, FNTDoptions options){
        results = dfTracks;
        if(options.correctionOptions.correctAngularDependency){
            FNTDoutput.startMessage("Correcting angular dependency...");
            correct(options);
            FNTDoutput.finishMessage(false);
        }
    }
    
    public TrackResults getCorrectedResults(){
        return results;
    }
    
    private void correct(FNTDoptions options){
        double coefficient = options.calibrationOptions.angularCorrCoefficient;
        double[] theta_deg = results.getColumn(TrackResults.CORR_THETA_DEG);
        double[] factor = new double[results.getNTracks()];
        for(int i=0;i<factor.length;i++){
            double pathRatio = 1.0/Math.cos(Math.toRadians(theta_deg[i]));
            factor[i] = 1.0/(1.0 + coefficient*(pathRatio - 1.0));
        }
        results.setColumn(factor, TrackResults.ANGULAR_CORR_FACTOR);
    }
}
