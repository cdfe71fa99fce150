package fntd.core.display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Gives the shown slice of a display its own overlay after the user moved through the stack.
 * ImageJ moves the slice on the event thread (mouse wheel), in the thread of the stack window
 * (slider) or in a command thread (keys in ImageJ), so for half a second after an event the
 * overlay follows every change of the shown slice.
 */
class SliceOverlayUpdater implements ActionListener {

	private static final int INTERVAL_MS = 25;
	private static final int N_TICKS = 20;

	final FNTDdisplay display;
	final Timer timer = new Timer(INTERVAL_MS, this);
	int ticksLeft;
	int overlaySlice;

	SliceOverlayUpdater(FNTDdisplay display) {
		this.display = display;
		timer.setInitialDelay(0);
	}

	/**
	 * Call on the event thread after each event that may move through the stack.
	 */
	void follow() {
		overlaySlice = -1;
		ticksLeft = N_TICKS;
		timer.restart();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int slice = display.img.getCurrentSlice();
		if (slice != overlaySlice) {
			overlaySlice = slice;
			display.setSliceOverlay();
			display.updateAndDrawOverlay();
		}
		if (--ticksLeft <= 0)
			timer.stop();
	}
}
