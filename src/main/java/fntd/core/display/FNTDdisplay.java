package fntd.core.display;

import fntd.core.tracking.FNTDroiManager;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.ScrollbarWithLabel;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JCheckBox;

import vib.segment.CustomCanvas;

/**
 * 
 * This class handles the display of FNTD data on the screen. It wraps ImagePlus
 * and includes the logic to correctly update the overlay, when the user browses
 * up and down the stack. The overlay itself is provided by an Overlays class
 * object.
 *
 */
public final class FNTDdisplay {

	public ImagePlus img;
	public Overlays theOverlays;
	public CustomCanvas cc;

	boolean visible = false;
	String key1;
	String key2 = Overlays.TRACKS_ONLY;
	String key3 = Overlays.VALID;

	FNTDroiManager rm;

	

	public FNTDdisplay(ImagePlus image, boolean isAverageImage) {
	
		this(image, null, isAverageImage);
	}


	public FNTDdisplay(ImagePlus image, Overlays theOverlays, boolean isAverageImage)   {
		
		img = image;
		this.theOverlays = theOverlays;
		if (isAverageImage) {
			key1 = Overlays.AVERAGE;
		} else {
			key1 = Overlays.REGULAR;
		}
	
		setSliceOverlay();
		img.updateAndDraw();
		
	}

	
	/*
	 * This function will replace the (here) currently active overlay.
	 */

	public void setOverlays(Overlays theOverlays, String setKey2, String setKey3) {

		this.theOverlays = theOverlays;
		key2 = setKey2;
		key3 = setKey3;

		setSliceOverlay();
		img.updateAndDraw();
	}

	/*
	 * This function sets a different key (= name) for the currently shown overlay.
	 */
	public void setOverlaysKey(String setKey2, String setKey3) {
		key2 = setKey2;
		key3 = setKey3;

		setSliceOverlay();
		img.updateAndDraw();
	}

	public boolean hasOverlays() {
		return theOverlays != null;
	}

	public ImageWindow getImageWindow() {
		return img.getWindow();
	}

	public void updateAndDrawOverlay() {
		img.updateAndDraw();
	}

	public void setSliceOverlay() {

		if (theOverlays != null) {
			img.setOverlay(theOverlays.getSliceOverlay(key1, key2, key3, img.getChannel() - 1, img.getFrame() - 1, img.getSlice() - 1));
		}
	}

	public void show() {
		show(null);
	}
	public void show(JCheckBox myCheckBox) {
		// show the ImagePlus
		img.show();

		// Listen to the image window
		ImageWindow iw = img.getWindow();
		iw.addWindowListener(new ImageDisplayListener(myCheckBox));
		iw.removeKeyListener(null);
		FNTDkeyListener kl = new FNTDkeyListener(this);
		iw.addKeyListener(kl);

		// Listen to the components and add own listeners
		for (Component component : iw.getComponents()) {
			if (component instanceof ImageCanvas) {
				ImageCanvas ic = (ImageCanvas) component;
				// and update the key listener in the canvas
				ic.removeKeyListener(null);
				ic.addKeyListener(kl);

				// add the replacement Mouse listeners to the canvas
				ic.removeMouseListener(null);
				FNTDmouseListener ml = new FNTDmouseListener(ic);
				ic.addMouseListener(ml);

				ic.removeMouseMotionListener(null);

				ic.removeMouseWheelListener(null);
				FNTDmouseWheelListener mwl = new FNTDmouseWheelListener(this);
				ic.addMouseWheelListener(mwl);
			}
			if (component instanceof ScrollbarWithLabel) {
				ScrollbarWithLabel sl = (ScrollbarWithLabel) component;
				FNTDadjustmentListener al = new FNTDadjustmentListener(this);
				sl.addAdjustmentListener(al);
			}
		}

		
		// Set the overlay depending on the position of the stack slider
		setSliceOverlay();
		img.updateAndDraw();
	}

	public void hide() {
		img.hide();
	}

	public void close() {
		img.close();
	}

	public void toFront() {
		img.getWindow().toFront();
	}

	public boolean isVisible() {
		return visible;
	}

	public void showOverlay(boolean show) {
		img.setHideOverlay(!show);
	}

	private class ImageDisplayListener implements WindowListener {

		JCheckBox myCheckBox;
		
		public ImageDisplayListener(JCheckBox myCheckBox) {
			this.myCheckBox = myCheckBox;
		}
		
		@Override
		public void windowOpened(WindowEvent e) {
			visible = true;
		}

		@Override
		public void windowClosing(WindowEvent e) {
		}

		@Override
		public void windowClosed(WindowEvent e) {
			visible = false;
			if (myCheckBox != null) {
				myCheckBox.setSelected(false);
			}
		}

		@Override
		public void windowIconified(WindowEvent e) {
		}

		@Override
		public void windowDeiconified(WindowEvent e) {
		}

		@Override
		public void windowActivated(WindowEvent e) {
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
		}

	}

}
