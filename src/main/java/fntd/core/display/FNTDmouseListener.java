package fntd.core.display;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.FloatPolygon;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;

/**
 * On a click, names the overlay elements (tracks, trackspots) under the cursor in ImageJ's
 * status bar.
 */
public class FNTDmouseListener extends MouseAdapter {

	/** how close to a track line a click hits it, in screen pixels */
	private static final double LINE_TOLERANCE = 3.0;

	final ImageCanvas ic;

	public FNTDmouseListener(ImageCanvas ic) {
		this.ic = ic;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		ImagePlus imp = ic.getImage();
		Overlay overlay = imp.getOverlay();
		if (overlay == null || imp.getHideOverlay())
			return;
		double x = ic.offScreenXD(e.getX());
		double y = ic.offScreenYD(e.getY());
		double tolerance = LINE_TOLERANCE / ic.getMagnification();

		StringBuilder names = new StringBuilder();
		for (Roi roi : overlay.toArray()) {
			if (roi.getName() != null && isUnder(roi, x, y, tolerance)) {
				if (names.length() > 0)
					names.append("; ");
				names.append(roi.getName());
			}
		}
		IJ.showStatus(names.toString());
	}

	/**
	 * Whether (x, y) lies in an area roi or within tolerance of a line roi
	 */
	static boolean isUnder(Roi roi, double x, double y, double tolerance) {
		// (Roi.containsPoint is always false for rois of subpixel coordinates like these)
		FloatPolygon p = roi.getFloatPolygon();
		if (!roi.isLine())
			return p.contains(x, y);
		for (int i = 0; i < p.npoints; i++) {
			int j = Math.max(i - 1, 0);
			if (Line2D.ptSegDist(p.xpoints[j], p.ypoints[j], p.xpoints[i], p.ypoints[i], x, y) <= tolerance)
				return true;
		}
		return false;
	}
}
