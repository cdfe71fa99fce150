/*
 * Runs the evaluation pipeline in the background. It builds raw trackspot results from the tracked
 * spots and the images, then a second filtered results object. Spherical aberration correction is
 * applied to that filtered object, and track results are computed from the corrected spots. Three
 * track corrections are then applied one after another. Each stage replaces its field with the
 * corrector's output, so the order of calls decides what each corrector receives. The three result
 * fields stay null until doInBackground has reached the corresponding stage.
 */
package fntd.core.workflow.workers;

import fntd.core.corrections.AngularDependencyCorrector;
import fntd.core.corrections.FOVnonUniformityCorrector;
import fntd.core.corrections.SensitivityFluctuationCorrector;
import fntd.core.corrections.SphericalAbberationCorrector;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;

public class TrackEvaluator extends FNTDswingWorker {
	final FNTDtrackSpots ft;
	final FNTDoptions options;
	final ImagePlus img;
	final ImagePlus bimg;
	final ImagePlus nimg;
	
	/**
	 * Unfiltered results are kept separately, so they stay available after filtering and
	 * correction replace dfTrackspots.
	 */
	TrackspotResults dfTrackspotsRaw;
	TrackspotResults dfTrackspots;
	TrackResults dfTracks;

	/**
	 * @param ft = Tracked spots
	 * @param options = Parameter values
	 * @param img = Original image
	 * @param bimg = Background image
	 * @param nimg = Processed (net) image
	 */
	public TrackEvaluator(FNTDtrackSpots ft, FNTDoptions options, ImagePlus img, ImagePlus bimg, ImagePlus nimg) {
		this.ft = ft;
		this.options = options;
		this.img = img; 
		this.bimg = bimg;
		this.nimg = nimg;
	}
	
	/**
	 * Rebuilds the tracking information from existing trackspot results
	 * @param dfTrackspotsRaw
	 * @param options
	 * @param img
	 * @param bimg
	 * @param nimg
	 */
	public TrackEvaluator(TrackspotResults dfTrackspotsRaw, FNTDoptions options, ImagePlus img, ImagePlus bimg, ImagePlus nimg) {
		FNTDoutput.startMessage("Translating trackspot results back into tracking information");
		// The supplied results are used only to rebuild the tracked spots. The dfTrackspotsRaw
		// field is not set here, and doInBackground recomputes it from ft and the images.
		this.ft = new FNTDtrackSpots(dfTrackspotsRaw);
		FNTDoutput.finishMessage(false);
		this.options = options;
		this.img = img; 
		this.bimg = bimg;
		this.nimg = nimg;
	}
	
	/**
	 * Progress jumps in fixed steps (0, 5, 50, 55, 60, 85, 100) at stage boundaries rather than
	 * tracking work inside each stage.
	 */
	@Override
	protected Integer doInBackground() throws Exception {
		// ------------------------------------------------------------------------------------------------------
		//  Analysis
		// ------------------------------------------------------------------------------------------------------
		publish(new FNTDworkerPublish(32));
		setProgress(0);
		publish(new FNTDworkerPublish(1, "Getting trackspot properties..."));
		setProgress(5);
		dfTrackspotsRaw = new TrackspotResults(ft, options, img, nimg, bimg);
	
		// ------------------------------------------------------------------------------------------------------
		//  Filter trackspots
		// ------------------------------------------------------------------------------------------------------
		publish(new FNTDworkerPublish(1, "Filter trackspots..."));
		setProgress(50);
		// Filtering builds a new results object from the raw one instead of overwriting the
		// dfTrackspotsRaw field.
		dfTrackspots = new TrackspotResults(dfTrackspotsRaw, true);
		
		// ------------------------------------------------------------------------------------------------------
		//  Apply trackspot corrections
		// ------------------------------------------------------------------------------------------------------
		publish(new FNTDworkerPublish(1, "Spherical abberation correction..."));
		setProgress(55);
		SphericalAbberationCorrector sac = new SphericalAbberationCorrector(dfTrackspots, options);
		// The corrected trackspots replace the filtered ones before track properties are derived,
		// so the track results are based on the corrected values.
		dfTrackspots = sac.getCorrectedResults();
		
		
		// ------------------------------------------------------------------------------------------------------
		//  Get track properties
		// ------------------------------------------------------------------------------------------------------
		publish(new FNTDworkerPublish(1, "Get track properties..."));
		setProgress(60);
		// Track results are computed from the trackspots after filtering and spherical correction.
		dfTracks = new TrackResults(dfTrackspots, options);
		
		// ------------------------------------------------------------------------------------------------------
		//  Apply track corrections
		// ------------------------------------------------------------------------------------------------------
		publish(new FNTDworkerPublish(1, "Apply track corrections..."));
		setProgress(85);
		FOVnonUniformityCorrector fnc = new FOVnonUniformityCorrector(dfTracks, options);
		// Each corrector takes the output of the previous one: field-of-view correction first,
		// then sensitivity fluctuation, then angular dependency.
		dfTracks = fnc.getCorrectedResults();
		
		SensitivityFluctuationCorrector sfc = new SensitivityFluctuationCorrector(dfTracks, options);
		dfTracks = sfc.getCorrectedResults();
		
		AngularDependencyCorrector adc = new AngularDependencyCorrector(dfTracks, options);
		dfTracks = adc.getCorrectedResults();
		
		setProgress(100);
		FNTDoutput.finishMessage(false);
		return FNTDworkerReturn.ALL_OK;
	}

	/**
	 * All three getters return null if called before doInBackground has set the field.
	 */
	public TrackspotResults getdfTrackspotsRaw() {
		return dfTrackspotsRaw;
	}
	
	public TrackspotResults getdfTrackspots() {
		return dfTrackspots;
	}
	
	public TrackResults getdfTracks() {
		return dfTracks;
	}
	
}
