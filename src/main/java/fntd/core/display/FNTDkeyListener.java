package fntd.core.display;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Keeps the overlay of the shown slice when the user moves through the stack by key.
 */
public class FNTDkeyListener extends KeyAdapter {

	final SliceOverlayUpdater updater;

	public FNTDkeyListener(FNTDdisplay display) {
		updater = new SliceOverlayUpdater(display);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		updater.follow();
	}
}
