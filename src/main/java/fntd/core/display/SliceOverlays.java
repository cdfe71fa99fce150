/*
 * Bundles one slice's overlays under the Overlays keys, and Overlays.getSliceOverlays and
 * setSliceOverlays fill and read it. Regular combinations start with empty overlays.
 */
package fntd.core.display;

import ij.gui.Overlay;

import org.apache.commons.collections4.map.MultiKeyMap;

public class SliceOverlays {
	private MultiKeyMap<String, Overlay> sliceOverlays;

	public SliceOverlays(int sliceIdx) {
		sliceOverlays = new MultiKeyMap<String, Overlay>();

		sliceOverlays.put(Overlays.REGULAR, Overlays.TRACKS_ONLY, Overlays.VALID, new Overlay());
		sliceOverlays.put(Overlays.REGULAR, Overlays.TRACKS_ONLY, Overlays.VALID_INVALID, new Overlay());
		sliceOverlays.put(Overlays.REGULAR, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID, new Overlay());
		sliceOverlays.put(Overlays.REGULAR, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID_INVALID, new Overlay());

		// Average stacks have a single slice, so for any other index these keys stay absent and
		// get returns null for them.
		if (sliceIdx == 0) {
			sliceOverlays.put(Overlays.AVERAGE, Overlays.TRACKS_ONLY, Overlays.VALID, new Overlay());
			sliceOverlays.put(Overlays.AVERAGE, Overlays.TRACKS_ONLY, Overlays.VALID_INVALID, new Overlay());
			sliceOverlays.put(Overlays.AVERAGE, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID, new Overlay());
			sliceOverlays.put(Overlays.AVERAGE, Overlays.TRACKS_TRACKSPOTS, Overlays.VALID_INVALID, new Overlay());
		}
	}

	public void put(String key1, String key2, String key3, Overlay overlay) {
		sliceOverlays.put(key1, key2, key3, overlay);
	}

	public Overlay get(String key1, String key2, String key3) {
		return sliceOverlays.get(key1, key2, key3);
	}
}
