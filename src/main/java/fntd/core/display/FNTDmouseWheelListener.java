package fntd.core.display;

import ij.gui.ImageWindow;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Keeps the overlay of the shown slice when the user moves through the stack by mouse wheel.
 */
public class FNTDmouseWheelListener implements MouseWheelListener {

	final FNTDdisplay display;
	final SliceOverlayUpdater updater;

	public FNTDmouseWheelListener(FNTDdisplay display) {
		this.display = display;
		updater = new SliceOverlayUpdater(display);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// with a wheel listener of its own the canvas keeps the wheel events from the image
		// window, which moves through the stack: hand them on
		ImageWindow iw = display.getImageWindow();
		if (iw != null)
			iw.mouseWheelMoved(e);
		updater.follow();
	}
}
