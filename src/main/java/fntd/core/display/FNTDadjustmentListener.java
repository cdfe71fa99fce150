package fntd.core.display;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Keeps the overlay of the shown slice when the user moves through the stack by slider.
 */
public class FNTDadjustmentListener implements AdjustmentListener {

	final SliceOverlayUpdater updater;

	public FNTDadjustmentListener(FNTDdisplay display) {
		updater = new SliceOverlayUpdater(display);
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		updater.follow();
	}
}
