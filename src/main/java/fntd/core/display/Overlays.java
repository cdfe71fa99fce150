/*
 * Stores ImageJ overlays over a channel × frame × slice grid for eight combinations of three
 * string keys: mode (regular or average), content (tracks only or tracks with track spots) and
 * validity. Public accessors take 0-based indices and pass 1-based numbers to the inner
 * ImageOverlay, which bounds-checks reads and writes and keeps duplicates on write. FrameOverlays
 * and SliceOverlays bundle all combinations for one frame or one slice, so they can be read,
 * edited and written back together. Average combinations hold one slice per frame, so slice-level
 * access reaches them only at slice index 0.
 */
package fntd.core.display;

import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;

import org.apache.commons.collections4.map.MultiKeyMap;

public class Overlays {
	/**
	 * The constructor fills all eight key combinations; any other key triple makes get return
	 * null.
	 */
	public MultiKeyMap<String, ImageOverlay> imageOverlays = new MultiKeyMap<String, ImageOverlay>();

	public final static String REGULAR = "Regular";
	public final static String AVERAGE = "Average";

	public final static String TRACKS_ONLY = "Tracks";
	public final static String TRACKS_TRACKSPOTS = "Trackspots";

	public final static String VALID = "Valid";
	public final static String VALID_INVALID = "Invalid";

	public final static int TRACK_OVERLAY_RADIUS = 8;

	public final static Color VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE = Color.GREEN;
	public final static Color VALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE = Color.RED;

	/**
	 * These are the valid hues with the channel at 127 of 255, roughly half brightness.
	 */
	public final static Color INVALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE = new Color(0, 127, 0);
	public final static Color INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE = new Color(127, 0, 0);

	/**
	 * Red is 0, green lies in [0.75, 1.0) and blue in [0.5, 1.0), because Math.random returns
	 * values in [0, 1). For example, draws 0.2 and 0.4 give (0, 0.8, 0.7). Each call returns a new
	 * random color.
	 */
	public static Color sampleValidTrackColor() {
		return new Color(0, (float) (0.75 + 0.25 * Math.random()), (float) (0.5 + 0.5 * Math.random()));
	}

	/**
	 * Green is 0, red lies in [0.25, 1.0) and blue in [0.5, 1.0). For example, draws 0.4 and 0.2
	 * give (0.55, 0, 0.6).
	 */
	public static Color sampleInvalidTrackColor() {
		return new Color((float) (0.25 + 0.75 * Math.random()), 0, (float) (0.5 + 0.5 * Math.random()));
	}

	/**
	 * Regular combinations get the full nSlices, while average combinations get one slice per
	 * frame whatever nSlices is.
	 */
	public Overlays(int nChannels, int nFrames, int nSlices) {
		imageOverlays.put(REGULAR, TRACKS_ONLY, VALID, new ImageOverlay(nChannels, nFrames, nSlices));
		imageOverlays.put(REGULAR, TRACKS_ONLY, VALID_INVALID, new ImageOverlay(nChannels, nFrames, nSlices));
		imageOverlays.put(REGULAR, TRACKS_TRACKSPOTS, VALID, new ImageOverlay(nChannels, nFrames, nSlices));
		imageOverlays.put(REGULAR, TRACKS_TRACKSPOTS, VALID_INVALID, new ImageOverlay(nChannels, nFrames, nSlices));

		imageOverlays.put(AVERAGE, TRACKS_ONLY, VALID, new ImageOverlay(nChannels, nFrames, 1));
		imageOverlays.put(AVERAGE, TRACKS_ONLY, VALID_INVALID, new ImageOverlay(nChannels, nFrames, 1));
		imageOverlays.put(AVERAGE, TRACKS_TRACKSPOTS, VALID, new ImageOverlay(nChannels, nFrames, 1));
		imageOverlays.put(AVERAGE, TRACKS_TRACKSPOTS, VALID_INVALID, new ImageOverlay(nChannels, nFrames, 1));
	}

	/**
	 * Shifts the 0-based indices by one for ImageOverlay, so channelIdx 0 lands in array cell [0].
	 * The store keeps a duplicate, so later edits to the passed overlay do not reach it.
	 * Out-of-range indices are ignored without error.
	 */
	public void setSliceOverlay(String key1, String key2, String key3, int channelIdx, int frameIdx, int sliceIdx, Overlay overlay) {
		imageOverlays.get(key1, key2, key3).setSliceOverlay(channelIdx + 1, frameIdx + 1, sliceIdx + 1, overlay);
	}

	/**
	 * Returns the stored Overlay object itself, so changes to it alter the store. Out-of-range
	 * indices yield null.
	 */
	public Overlay getSliceOverlay(String key1, String key2, String key3, int channelIdx, int frameIdx, int sliceIdx) {
		return imageOverlays.get(key1, key2, key3).getSliceOverlay(channelIdx + 1, frameIdx + 1, sliceIdx + 1);
	}

	/**
	 * Sizes the array by the combination's own slice count: length 1 for average combinations and
	 * nSlices for regular ones. The entries are the stored objects.
	 */
	private Overlay[] getFrameOverlay(String key1, String key2, String key3, int channelIdx, int frameIdx) {
		ImageOverlay imageOverlay = imageOverlays.get(key1, key2, key3);

		Overlay[] frameOverlay = new Overlay[imageOverlay.getNSlices()];
		for (int i = 0; i < frameOverlay.length; i++) {
			frameOverlay[i] = imageOverlay.getSliceOverlay(channelIdx + 1, frameIdx + 1, i + 1);
		}

		return frameOverlay;
	}

	/**
	 * Writes as many slices as the array holds, and the bounds check drops entries past the stored
	 * slice count. Each stored entry is a duplicate.
	 */
	public void setFrameOverlay(String key1, String key2, String key3, int channelIdx, int frameIdx, Overlay[] frameOverlay) {
		ImageOverlay imageOverlay = imageOverlays.get(key1, key2, key3);

		for (int i = 0; i < frameOverlay.length; i++) {
			imageOverlay.setSliceOverlay(channelIdx + 1, frameIdx + 1, i + 1, frameOverlay[i]);
		}
	}

	/**
	 * The arrays hold stored references, so adding ROIs through the result, for example with
	 * addROItoAllSlices, changes this store before setFrameOverlays is ever called.
	 */
	public FrameOverlays getFrameOverlays(int channelIdx, int frameIdx) {
		FrameOverlays frameOverlays = new FrameOverlays();
		frameOverlays.put(REGULAR, TRACKS_ONLY, VALID, getFrameOverlay(REGULAR, TRACKS_ONLY, VALID, channelIdx, frameIdx));
		frameOverlays.put(REGULAR, TRACKS_ONLY, VALID_INVALID, getFrameOverlay(REGULAR, TRACKS_ONLY, VALID_INVALID, channelIdx, frameIdx));
		frameOverlays.put(REGULAR, TRACKS_TRACKSPOTS, VALID, getFrameOverlay(REGULAR, TRACKS_TRACKSPOTS, VALID, channelIdx, frameIdx));
		frameOverlays.put(REGULAR, TRACKS_TRACKSPOTS, VALID_INVALID, getFrameOverlay(REGULAR, TRACKS_TRACKSPOTS, VALID_INVALID, channelIdx, frameIdx));

		frameOverlays.put(AVERAGE, TRACKS_ONLY, VALID, getFrameOverlay(AVERAGE, TRACKS_ONLY, VALID, channelIdx, frameIdx));
		frameOverlays.put(AVERAGE, TRACKS_ONLY, VALID_INVALID, getFrameOverlay(AVERAGE, TRACKS_ONLY, VALID_INVALID, channelIdx, frameIdx));
		frameOverlays.put(AVERAGE, TRACKS_TRACKSPOTS, VALID, getFrameOverlay(AVERAGE, TRACKS_TRACKSPOTS, VALID, channelIdx, frameIdx));
		frameOverlays.put(AVERAGE, TRACKS_TRACKSPOTS, VALID_INVALID, getFrameOverlay(AVERAGE, TRACKS_TRACKSPOTS, VALID_INVALID, channelIdx, frameIdx));

		return frameOverlays;
	}

	/**
	 * Needs an array for each of the eight combinations. Each stored slice is replaced by a
	 * duplicate of the given one.
	 */
	public void setFrameOverlays(int channelIdx, int frameIdx, FrameOverlays frameOverlays) {
		setFrameOverlay(REGULAR, TRACKS_ONLY, VALID, channelIdx, frameIdx, frameOverlays.get(REGULAR, TRACKS_ONLY, VALID));
		setFrameOverlay(REGULAR, TRACKS_ONLY, VALID_INVALID, channelIdx, frameIdx, frameOverlays.get(REGULAR, TRACKS_ONLY, VALID_INVALID));
		setFrameOverlay(REGULAR, TRACKS_TRACKSPOTS, VALID, channelIdx, frameIdx, frameOverlays.get(REGULAR, TRACKS_TRACKSPOTS, VALID));
		setFrameOverlay(REGULAR, TRACKS_TRACKSPOTS, VALID_INVALID, channelIdx, frameIdx, frameOverlays.get(REGULAR, TRACKS_TRACKSPOTS, VALID_INVALID));

		setFrameOverlay(AVERAGE, TRACKS_ONLY, VALID, channelIdx, frameIdx, frameOverlays.get(AVERAGE, TRACKS_ONLY, VALID));
		setFrameOverlay(AVERAGE, TRACKS_ONLY, VALID_INVALID, channelIdx, frameIdx, frameOverlays.get(AVERAGE, TRACKS_ONLY, VALID_INVALID));
		setFrameOverlay(AVERAGE, TRACKS_TRACKSPOTS, VALID, channelIdx, frameIdx, frameOverlays.get(AVERAGE, TRACKS_TRACKSPOTS, VALID));
		setFrameOverlay(AVERAGE, TRACKS_TRACKSPOTS, VALID_INVALID, channelIdx, frameIdx, frameOverlays.get(AVERAGE, TRACKS_TRACKSPOTS, VALID_INVALID));
	}

	/**
	 * SliceOverlays starts with fresh empty overlays, and these puts replace them with the stored
	 * ones for this slice.
	 */
	public SliceOverlays getSliceOverlays(int channelIdx, int frameIdx, int sliceIdx) {
		SliceOverlays sliceOverlays = new SliceOverlays(sliceIdx);
		sliceOverlays.put(REGULAR, TRACKS_ONLY, VALID, getSliceOverlay(REGULAR, TRACKS_ONLY, VALID, channelIdx, frameIdx, sliceIdx));
		sliceOverlays.put(REGULAR, TRACKS_ONLY, VALID_INVALID, getSliceOverlay(REGULAR, TRACKS_ONLY, VALID_INVALID, channelIdx, frameIdx, sliceIdx));
		sliceOverlays.put(REGULAR, TRACKS_TRACKSPOTS, VALID, getSliceOverlay(REGULAR, TRACKS_TRACKSPOTS, VALID, channelIdx, frameIdx, sliceIdx));
		sliceOverlays.put(REGULAR, TRACKS_TRACKSPOTS, VALID_INVALID, getSliceOverlay(REGULAR, TRACKS_TRACKSPOTS, VALID_INVALID, channelIdx, frameIdx, sliceIdx));

		// Average overlays only have a single slice
		if (sliceIdx == 0) {
			sliceOverlays.put(AVERAGE, TRACKS_ONLY, VALID, getSliceOverlay(AVERAGE, TRACKS_ONLY, VALID, channelIdx, frameIdx, sliceIdx));
			sliceOverlays.put(AVERAGE, TRACKS_ONLY, VALID_INVALID, getSliceOverlay(AVERAGE, TRACKS_ONLY, VALID_INVALID, channelIdx, frameIdx, sliceIdx));
			sliceOverlays.put(AVERAGE, TRACKS_TRACKSPOTS, VALID, getSliceOverlay(AVERAGE, TRACKS_TRACKSPOTS, VALID, channelIdx, frameIdx, sliceIdx));
			sliceOverlays.put(AVERAGE, TRACKS_TRACKSPOTS, VALID_INVALID, getSliceOverlay(AVERAGE, TRACKS_TRACKSPOTS, VALID_INVALID, channelIdx, frameIdx, sliceIdx));
		}

		return sliceOverlays;
	}

	/**
	 * Reads the average entries and writes them only when sliceIdx is 0. At other indices the
	 * SliceOverlays has no average entries and the average store has no such slice.
	 */
	public void setSliceOverlays(int channelIdx, int frameIdx, int sliceIdx, SliceOverlays sliceOverlays) {
		setSliceOverlay(REGULAR, TRACKS_ONLY, VALID, channelIdx, frameIdx, sliceIdx, sliceOverlays.get(REGULAR, TRACKS_ONLY, VALID));
		setSliceOverlay(REGULAR, TRACKS_ONLY, VALID_INVALID, channelIdx, frameIdx, sliceIdx, sliceOverlays.get(REGULAR, TRACKS_ONLY, VALID_INVALID));
		setSliceOverlay(REGULAR, TRACKS_TRACKSPOTS, VALID, channelIdx, frameIdx, sliceIdx, sliceOverlays.get(REGULAR, TRACKS_TRACKSPOTS, VALID));
		setSliceOverlay(REGULAR, TRACKS_TRACKSPOTS, VALID_INVALID, channelIdx, frameIdx, sliceIdx, sliceOverlays.get(REGULAR, TRACKS_TRACKSPOTS, VALID_INVALID));

		if (sliceIdx == 0) {
			setSliceOverlay(AVERAGE, TRACKS_ONLY, VALID, channelIdx, frameIdx, sliceIdx, sliceOverlays.get(AVERAGE, TRACKS_ONLY, VALID));
			setSliceOverlay(AVERAGE, TRACKS_ONLY, VALID_INVALID, channelIdx, frameIdx, sliceIdx, sliceOverlays.get(AVERAGE, TRACKS_ONLY, VALID_INVALID));
			setSliceOverlay(AVERAGE, TRACKS_TRACKSPOTS, VALID, channelIdx, frameIdx, sliceIdx, sliceOverlays.get(AVERAGE, TRACKS_TRACKSPOTS, VALID));
			setSliceOverlay(AVERAGE, TRACKS_TRACKSPOTS, VALID_INVALID, channelIdx, frameIdx, sliceIdx, sliceOverlays.get(AVERAGE, TRACKS_TRACKSPOTS, VALID_INVALID));
		}
	}

	/**
	 * Holds a ragged 3-D array indexed [channel][frame][slice], whose cells stay null until set.
	 */
	public class ImageOverlay {
		private Overlay[][][] sliceOverlay;

		/**
		 * A dimension of zero or less stops allocation at that level and leaves the deeper arrays
		 * null.
		 */
		public ImageOverlay(int nChannels, int nFrames, int nSlices) {
			if (nChannels > 0) {
				this.sliceOverlay = new Overlay[nChannels][][];
				if (nFrames > 0) {
					for (int i = 0; i < nChannels; i++) {
						this.sliceOverlay[i] = new Overlay[nFrames][];
						if (nSlices > 0) {
							for (int j = 0; j < nFrames; j++) {
								this.sliceOverlay[i][j] = new Overlay[nSlices];
							}
						}
					}
				}
			}
		}

		// Channel, frame and slice numbers are 1-based; out-of-range requests return null
		public Overlay getSliceOverlay(int channelNo, int frameNo, int sliceNo) {
			// Compares the numbers against the first channel's frame count and the first frame's
			// slice count, which match every other channel and frame because the constructor gives
			// them uniform sizes. With 2 channels, 3 frames and 4 slices, (3, 1, 1) fails the
			// channel check and returns null.
			if (channelNo > 0 && this.sliceOverlay.length >= channelNo && this.sliceOverlay.length > 0 && frameNo > 0 && this.sliceOverlay[0].length >= frameNo && this.sliceOverlay[0].length > 0 && sliceNo > 0 && this.sliceOverlay[0][0].length >= sliceNo && this.sliceOverlay[0][0].length > 0) {
				return sliceOverlay[channelNo - 1][frameNo - 1][sliceNo - 1];
			}
			else {
				return null;
			}
		}

		public void setSliceOverlay(int channelNo, int frameNo, int sliceNo, Overlay overlay) {
			// Uses the same range check as getSliceOverlay, so out-of-range numbers leave the
			// store unchanged.
			if (channelNo > 0 && this.sliceOverlay.length >= channelNo && this.sliceOverlay.length > 0 && frameNo > 0 && this.sliceOverlay[0].length >= frameNo && this.sliceOverlay[0].length > 0 && sliceNo > 0 && this.sliceOverlay[0][0].length >= sliceNo && this.sliceOverlay[0][0].length > 0) {
				this.sliceOverlay[channelNo - 1][frameNo - 1][sliceNo - 1] = overlay.duplicate();
			}
		}

		public int getNSlices() {
			// Reads the first frame of the first channel, which is valid for all frames because
			// sizes are uniform.
			return this.sliceOverlay[0][0].length;
		}
	}

	/**
	 * Maps the same three keys to per-slice overlay arrays for one frame. When filled by
	 * getFrameOverlays, these arrays share their Overlay objects with the store.
	 */
	public class FrameOverlays {
		private MultiKeyMap<String, Overlay[]> frameOverlays = new MultiKeyMap<String, Overlay[]>();

		public void put(String key1, String key2, String key3, Overlay[] overlay) {
			frameOverlays.put(key1, key2, key3, overlay);
		}

		public Overlay[] get(String key1, String key2, String key3) {
			return frameOverlays.get(key1, key2, key3);
		}

		/**
		 * Adds the same Roi instance to every slice's overlay, so every entry in the array must be
		 * non-null.
		 */
		public void addROItoAllSlices(String key1, String key2, String key3, Roi roi) {
			Overlay[] curOverlays = this.get(key1, key2, key3);
			for (int i = 0; i < curOverlays.length; i++) {
				curOverlays[i].add(roi);
			}
		}
	}
}
