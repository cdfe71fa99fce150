/*
 * Builds the display overlays for a set of trackspot results in two parallel passes. The first
 * pass runs one OverlaySliceUnit per channel, frame and slice, each drawing a marker for every
 * spot of that slice. The results are stored into theOverlays. The second pass runs one
 * OverlayFrameUnit per channel and frame on the frame overlays taken from theOverlays. Those units
 * add track polylines to every slice, and add the spot markers of all slices to the average
 * overlays. The second pass must follow the first, because each frame unit fills the object
 * returned by getFrameOverlays after the slice overlays are set.
 */
package fntd.core.workflow.workers;

import Commons.ArrayCasting;

import fntd.core.display.Overlays;
import fntd.core.display.SliceOverlays;
import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.tracking.FNTDtrackSpot;
import fntd.core.tracking.TrackspotResults;

import ij.gui.OvalRoi;
import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Generate overlays in parallel
 */
public class OverlayCreator extends FNTDswingWorker {
	/**
	 * Source of all coordinates, track numbers and flags. Each unit reads it concurrently but
	 * never writes it.
	 */
	final TrackspotResults ts;
	/**
	 * Stays null until doInBackground has finished both passes.
	 */
	Overlays theOverlays;
	
	/**
	 * 
	 * @param ts = TrackspotResults
	 */
	public OverlayCreator(TrackspotResults ts) {
		this.ts = ts;
	}
	
	/**
	 * Returns null if called before the worker has completed.
	 */
	public Overlays getOverlays() {
		return theOverlays;
	}
	
	/**
	 * Blocks on each latch in turn, so both passes are complete before the method returns ALL_OK.
	 */
	public Integer doInBackground() throws InterruptedException {
		FNTDoutput.startMessage("Creating overlay...");
		
		final int nChannels = ts.getNChannels();
		final int nFrames = ts.getNFrames();
		final int nSlices = ts.getNSlices();
		
		// One slice unit per channel, frame and slice. For example, 2 channels, 3 frames and 4
		// slices give 24 slice units and 6 frame units.
		final int nTotalSlices = nChannels*nFrames*nSlices;
		final int nTotalFrames = nChannels*nFrames;
		
		// The container is created before any unit runs. The slice results are written into it,
		// and its frame overlays are then handed to the frame units.
		theOverlays = new Overlays(nChannels, nFrames, nSlices);
		
		publish(new FNTDworkerPublish(1, "Creating slice overlays..."));
		
		// Initialize parallel executor, leaving one processor free but using at least one thread
		int parallellevel = Math.max(1, Runtime.getRuntime().availableProcessors()-1);
		exec = Executors.newFixedThreadPool(parallellevel);
		// Each slice unit counts down once at the end of its run. await therefore returns only
		// after every unit has reached that point. With zero slices it returns immediately.
		CountDownLatch latch = new CountDownLatch(nTotalSlices);
		
		// Initialize slice units
		OverlaySliceUnit[] osus = new OverlaySliceUnit[nTotalSlices];
		// Units are stored channel-major, at index (channel*nFrames + frame)*nSlices + slice. For
		// example, with 3 frames and 4 slices, channel 1, frame 2, slice 3 is at index 23.
		int rIndex = 0;
		for (int channelIdx=0; channelIdx<nChannels; channelIdx++) {
			for (int frameIdx=0; frameIdx<nFrames; frameIdx++) {
				for (int sliceIdx=0; sliceIdx<ts.getNSlices(); sliceIdx++) {
					osus[rIndex++] = new OverlaySliceUnit(channelIdx, frameIdx, sliceIdx, ts);
				}
			}
		}
		
		// Run
		fp = new FNTDoutput();
		// The progress thread watches the same latch, so progress tracks the number of finished
		// units out of nTotalSlices.
		fp.startProgressThread(latch, nTotalSlices, this);
		for (OverlaySliceUnit osu : osus) {
			osu.setLatch(latch);
			exec.execute(osu);
		}
		latch.await();
		exec.shutdown();
		fp.stopProgressThread();
		
		// Set regular slice overlays
		for (rIndex=0; rIndex<nTotalSlices; rIndex++) {
			// Indices are read back from each unit rather than recomputed, so the store does not
			// depend on the order in which units were created.
			int channelIdx = osus[rIndex].getChannelIdx();
			int frameIdx = osus[rIndex].getFrameIdx();
			int sliceIdx = osus[rIndex].getSliceIdx();
			theOverlays.setSliceOverlays(channelIdx, frameIdx, sliceIdx, osus[rIndex].getSliceOverlays());
		}
		
		publish(new FNTDworkerPublish(1, "Creating frame overlays..."));
		
		// Average
		exec = Executors.newFixedThreadPool(nTotalFrames);
		// The pool has one thread per channel-frame, so every frame unit runs at once.
		// nTotalFrames must be at least 1, since Executors rejects a fixed pool of zero threads.
		latch = new CountDownLatch(nTotalFrames);
				
		// Initialize frame units
		OverlayFrameUnit[] ofus = new OverlayFrameUnit[nTotalFrames];
		rIndex = 0;
		for (int channelIdx=0; channelIdx<nChannels; channelIdx++) {
			for (int frameIdx=0; frameIdx<nFrames; frameIdx++) {
				// Each unit gets the frame overlay object from theOverlays and fills it in place.
				// It is then set back under the same indices.
				ofus[rIndex++] = new OverlayFrameUnit(channelIdx, frameIdx, ts, theOverlays.getFrameOverlays(channelIdx, frameIdx));
			}
		}
		
		// Run
		fp = new FNTDoutput();
		fp.startProgressThread(latch, nTotalFrames, this);
		for (OverlayFrameUnit ofu : ofus) {
			ofu.setLatch(latch);
			exec.execute(ofu);
		}
		latch.await();
		exec.shutdown();
		fp.stopProgressThread();
		
		// Set frame overlays
		for (rIndex=0; rIndex<nTotalFrames; rIndex++) {
			int channelIdx = ofus[rIndex].getChannelIdx();
			int frameIdx = ofus[rIndex].getFrameIdx();
			// Writes back the object each unit filled, which is the one it received from
			// getFrameOverlays.
			theOverlays.setFrameOverlays(channelIdx, frameIdx, ofus[rIndex].getFrameOverlays());
		}
		
		setProgress(100);
		return FNTDworkerReturn.ALL_OK;
	}
	
	/**
	 * Computes the regular spot markers for one channel, frame and slice. The result is read with
	 * getSliceOverlays only after the latch shows that run has finished.
	 */
	private class OverlaySliceUnit implements Runnable {
		final TrackspotResults ts;
		final int channelIdx, frameIdx, sliceIdx;
		private SliceOverlays sliceOverlays;
		private CountDownLatch latch;
		
		public OverlaySliceUnit(int channelIdx, int frameIdx, int sliceIdx, TrackspotResults ts) {
			this.channelIdx = channelIdx; this.frameIdx = frameIdx; this.sliceIdx = sliceIdx;
			this.ts = ts;
		}
		
		public void run() {
			// Created even when the slice has no spots, so every index gets a non-null, possibly
			// empty, overlay.
			sliceOverlays = new SliceOverlays(sliceIdx);
			
			double[] x = ts.getColumnForChannelFrameSlice(TrackspotResults.X_PX, channelIdx, frameIdx, sliceIdx);
			double[] y = ts.getColumnForChannelFrameSlice(TrackspotResults.Y_PX, channelIdx, frameIdx, sliceIdx);
			
			int[] trackNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(TrackspotResults.TRACK_NO, channelIdx, frameIdx, sliceIdx));
			int[] trackspotNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(TrackspotResults.TRACKSPOT_NO, channelIdx, frameIdx, sliceIdx));
			int[] belowCriticalDistance = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrameSlice(TrackspotResults.BELOW_CRIT_DIST, channelIdx, frameIdx, sliceIdx));
			boolean[] isTrackspotInValidTrack = ArrayCasting.arrayCastToBool(ts.getColumnForChannelFrameSlice(TrackspotResults.VALID_TRACK, channelIdx, frameIdx, sliceIdx));
			
			// All the column arrays are indexed by the same j, so they are expected to have the
			// same length as x.
			if (x != null) {
				for (int j=0; j<x.length; j++) {
					Roi o;
					
					/**
					 *  x,y points to left-upper corner of oval in ImageJ
					 *  need to convert to center
					 */
					
					if (trackNo[j]==FNTDtrackSpot.NO_TRACK_ASSIGNED) {
						// Spots without a track get an 8-pixel circle. Spots in a track get a
						// 10-pixel square one pixel larger on each side. Both are centred on the
						// spot. For example, a spot at (20,30) gives a circle at (16,26) and a
						// square at (15,25).
						o = new OvalRoi(x[j]-4, y[j]-4, 8, 8);
					} else {
						o = new Roi(x[j]-4-1, y[j]-4-1, 10, 10);
					}
					
					o.setStrokeWidth(1.5);
					// The default colour covers spots that are in a valid track and not below the
					// critical distance. The three checks below overwrite it for the other three
					// combinations, and at most one of them applies.
					o.setStrokeColor(Overlays.VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);
					
					if (isTrackspotInValidTrack[j] && belowCriticalDistance[j]==FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
						o.setStrokeColor(Overlays.VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE);
					}
					if (!isTrackspotInValidTrack[j] && belowCriticalDistance[j]!=FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
						o.setStrokeColor(Overlays.INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);
					}
					if (!isTrackspotInValidTrack[j] && belowCriticalDistance[j]==FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
						o.setStrokeColor(Overlays.INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE);
					}
					
					// Marker names carry the trackspot number.
					o.setName("Trackspot " + trackspotNo[j] + ", label");
					
					// The same marker goes into the VALID list only for spots in a valid track,
					// and always into VALID_INVALID.
					if (isTrackspotInValidTrack[j]) {
						sliceOverlays.get(Overlays.REGULAR, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID).add(o);
					}
					sliceOverlays.get(Overlays.REGULAR, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID_INVALID).add(o);
				}
			}
			// Counted down last, so the coordinator sees sliceOverlays fully built once await
			// returns.
			latch.countDown();
		}
		
		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}
		
		public int getChannelIdx() {
			return channelIdx;
		}
		
		public int getFrameIdx() {
			return frameIdx;
		}
		
		public int getSliceIdx() {
			return sliceIdx;
		}
		
		public SliceOverlays getSliceOverlays() {
			return sliceOverlays;
		}
	}
	
	/**
	 * Adds per-frame content for one channel-frame to a FrameOverlays object taken from the shared
	 * container: track polylines for all slices, and spot markers for the average overlays.
	 */
	private class OverlayFrameUnit implements Runnable {
		final TrackspotResults ts;
		final int channelIdx, frameIdx;
		Overlays.FrameOverlays frameOverlays;
		private CountDownLatch latch;
		
		public OverlayFrameUnit(int channelIdx, int frameIdx, TrackspotResults ts, Overlays.FrameOverlays frameOverlays) {
			this.channelIdx = channelIdx; this.frameIdx = frameIdx;
			this.ts = ts;
			this.frameOverlays = frameOverlays;
		}
		
		public void run() {
			/**
			 *  Tracks
			 *    Both, valid AND invalid
			 */
			
			// Get the tracks
			int[] trackNos = ts.getUniqueTrackNos(channelIdx, frameIdx);
			// For each track, one polyline is built through its spot positions in the order
			// getResultsForTrackNo returns them.
			if (trackNos.length>0) {
				for (int trackIdx=0; trackIdx<trackNos.length; trackIdx++) {
					int curTrackNo = trackNos[trackIdx];
					double[][] curTrackspotsResults = ts.getResultsForTrackNo(channelIdx, frameIdx, curTrackNo);
					float[] x = ArrayCasting.arrayCastToFloat(curTrackspotsResults[TrackspotResults.X_PX]);
					float[] y = ArrayCasting.arrayCastToFloat(curTrackspotsResults[TrackspotResults.Y_PX]);
					boolean[] validTrack = ArrayCasting.arrayCastToBool(curTrackspotsResults[TrackspotResults.VALID_TRACK]);
					
					Color curColor;
					// Track validity is taken from the track's first spot. A valid track gets a
					// colour from the valid palette and a 2-pixel stroke. An invalid track gets a
					// colour from the invalid palette and a 1.5-pixel stroke.
					if (validTrack[0]) {
						curColor = Overlays.sampleValidTrackColor();
					} else {
						curColor = Overlays.sampleInvalidTrackColor();
					}
					
					PolygonRoi curRoi = new PolygonRoi(x, y, Roi.POLYLINE);
					
					curRoi.setStrokeColor(curColor);
					if (validTrack[0]) {
						curRoi.setStrokeWidth(2f);
					} else {
						curRoi.setStrokeWidth(1.5);
					}
					
					curRoi.setName("Track " + curTrackNo + ", label");
					
					// Valid tracks are added to the four VALID lists, covering the regular and
					// average views and the tracks-only and tracks-with-spots views. Every track
					// is added to the four VALID_INVALID lists.
					if (validTrack[0]) {
						frameOverlays.addROItoAllSlices(Overlays.REGULAR, Overlays.TRACKS_ONLY, Overlays.VALID, curRoi);
						frameOverlays.addROItoAllSlices(Overlays.REGULAR, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID, curRoi);
						frameOverlays.addROItoAllSlices(Overlays.AVERAGE, Overlays.TRACKS_ONLY, Overlays.VALID, curRoi);
						frameOverlays.addROItoAllSlices(Overlays.AVERAGE, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID, curRoi);
					}
					
					frameOverlays.addROItoAllSlices(Overlays.REGULAR, Overlays.TRACKS_ONLY, Overlays.VALID_INVALID, curRoi);
					frameOverlays.addROItoAllSlices(Overlays.REGULAR, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID_INVALID, curRoi);
					frameOverlays.addROItoAllSlices(Overlays.AVERAGE, Overlays.TRACKS_ONLY, Overlays.VALID_INVALID, curRoi);
					frameOverlays.addROItoAllSlices(Overlays.AVERAGE, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID_INVALID, curRoi);
				}
			}
			
			// Trackspots
			double[] x = ts.getColumnForChannelFrame(TrackspotResults.X_PX, channelIdx, frameIdx);
			// These columns span all slices of the channel-frame, so markers from every slice are
			// gathered into one average view.
			double[] y = ts.getColumnForChannelFrame(TrackspotResults.Y_PX, channelIdx, frameIdx);
			
			int[] trackNo = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrame(TrackspotResults.TRACK_NO, channelIdx, frameIdx));
			int[] belowCriticalDistance = ArrayCasting.arrayCastToInt(ts.getColumnForChannelFrame(TrackspotResults.BELOW_CRIT_DIST, channelIdx, frameIdx));
			boolean[] isTrackspotInValidTrack = ArrayCasting.arrayCastToBool(ts.getColumnForChannelFrame(TrackspotResults.VALID_TRACK, channelIdx, frameIdx));
			
			// Uses the same marker shape and colour rules as the slice unit. The markers go only
			// into the average tracks-with-spots overlays.
			if (x != null) {
				for (int j=0; j<x.length; j++) {
					Roi o;
					
					/**
					 *  x,y points to left-upper corner of oval in ImageJ
					 *  need to convert to center
					 */
					
					if (trackNo[j]==FNTDtrackSpot.NO_TRACK_ASSIGNED) {
						o = new OvalRoi(x[j]-4, y[j]-4, 8, 8);
					} else {
						o = new Roi(x[j]-4-1, y[j]-4-1, 10, 10);
					}
					
					o.setStrokeWidth(1.5);
					o.setStrokeColor(Overlays.VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);
					
					if (isTrackspotInValidTrack[j] && belowCriticalDistance[j]==FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
						o.setStrokeColor(Overlays.VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE);
					}
					if (!isTrackspotInValidTrack[j] && belowCriticalDistance[j]!=FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
						o.setStrokeColor(Overlays.INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE);
					}
					if (!isTrackspotInValidTrack[j] && belowCriticalDistance[j]==FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_YES) {
						o.setStrokeColor(Overlays.INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE);
					}

					if (isTrackspotInValidTrack[j]) {
						frameOverlays.addROItoAllSlices(Overlays.AVERAGE, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID, o);
					}
					frameOverlays.addROItoAllSlices(Overlays.AVERAGE, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID_INVALID, o);
				}
			}
			
			// Counted down after all additions, so frameOverlays is complete when the coordinator
			// reads it.
			latch.countDown();
		}
		
		public void setLatch(CountDownLatch latch) {
			this.latch = latch;
		}
		
		public int getChannelIdx() {
			return channelIdx;
		}
		
		public int getFrameIdx() {
			return frameIdx;
		}
		
		public Overlays.FrameOverlays getFrameOverlays() {
			return frameOverlays;
		}
	}
}
