/*
 * Builds the "Display" panel of the workflow dialog: a four-column grid of check boxes and one
 * button, each wired to a listener that calls back into the WorkflowDialog. Depending on the box,
 * a listener shows or hides an image window, toggles or re-keys overlays on the dialog's image
 * displays, or opens and closes ImageJ results windows. The listeners read the dialog's display
 * and table fields only when an event fires, so displays created after the panel are still
 * reached.
 */
package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;

import ij.WindowManager;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;

public class DisplayPaneFactory {

	public DisplayPaneFactory() {
	}

	/**
	 * The listeners keep wd, so the dialog passed here must be the one whose image displays and
	 * result tables they are meant to act on.
	 */
	public DisplayPane displayPane(FNTDworkflow wf, WorkflowDialog wd) {
		DisplayPane displayPane = new DisplayPane();
		
		initDisplayPane(displayPane, wf, wd);
		
		return displayPane;
		
	}

	private void initDisplayPane(DisplayPane displayPane, FNTDworkflow wf, WorkflowDialog wd) {

		displayPane.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Display"), 
				BorderFactory.createEmptyBorder(5,5,5,5)));
		// Zero rows lets GridLayout add rows as needed, so the add order below fixes placement:
		// twelve components fill three rows of four, and the two blank labels push the result
		// boxes and the button onto their own row.
		displayPane.setLayout(new GridLayout(0, 4));

		{
			displayPane.originalImageCheckBox.setSelected(wd.fromImageJ);
			// An ActionListener fires only on user clicks, not on setSelected, so the initial
			// selection above does not open a window.
			displayPane.originalImageCheckBox.addActionListener(
					new OriginalImageActionListener(displayPane, wf, wd)
					);
			displayPane.add(displayPane.originalImageCheckBox);

			displayPane.backgroundImageCheckBox.addItemListener(
					new BackgroundImageItemListener(displayPane, wf, wd));
			displayPane.add(displayPane.backgroundImageCheckBox);

			displayPane.processedImageCheckBox.addItemListener(
					new ProcessedImageItemListener(displayPane, wf, wd));
			displayPane.add(displayPane.processedImageCheckBox);

			displayPane.avgIntImgCheckBox.addItemListener(
					new AverageIntensityImageItemListener(displayPane, wf, wd));
			displayPane.add(displayPane.avgIntImgCheckBox);

			displayPane.trackingOverlayCheckBox.addItemListener(new TracksItemListener(wf, wd));        
			displayPane.add(displayPane.trackingOverlayCheckBox);

			// Set before the listener is attached, so this starting tick sends no ItemEvent.
			displayPane.trackspotsCheckBox.setSelected(true);

			displayPane.trackspotsCheckBox.addItemListener(new TrackspotsItemListener(wf, wd));
			displayPane.add(displayPane.trackspotsCheckBox);

			// Both boxes feed the same pair of overlay keys, so they share one listener type that
			// recomputes the keys from the whole pane.
			displayPane.invalidTracksCheckBox.addItemListener(new TrackspotsItemListener(wf, wd));
			displayPane.add(displayPane.invalidTracksCheckBox);

			// Empty cell that keeps the grid columns aligned.
			displayPane.add(new javax.swing.JLabel(""));

			displayPane.trackResultsCheckBox.addItemListener(new TrackResultsItemListener(wf, wd));
			displayPane.add(displayPane.trackResultsCheckBox);

			displayPane.trackspotsResultsCheckBox.addItemListener(
					new TrackspotResultsItemListener(wf, wd)
					);
			displayPane.add(displayPane.trackspotsResultsCheckBox);

			displayPane.add(new javax.swing.JLabel(""));

			// Opens ImageJ's Brightness/Contrast tool, which works on whichever image window is
			// active.
			displayPane.contrastButton.addActionListener(e -> ij.IJ.run("Brightness/Contrast..."));
			displayPane.add(displayPane.contrastButton);
		}
	}
	
	private class ProcessedImageItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public ProcessedImageItemListener(
				DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		/**
		 * Fires on both user clicks and programmatic setSelected calls, unlike the original-image
		 * listener.
		 */
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.displayProcessedImage(false, true, true);
			} else {
				wd.hideProcessedImage();
			}
		}
	}

	private class OriginalImageActionListener implements ActionListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public OriginalImageActionListener(
				DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		/**
		 * An ActionEvent carries no selection state, so the box itself is read.
		 */
		public void actionPerformed(ActionEvent e) {
			if (parent.originalImageCheckBox.isSelected()) {
				wd.displayOriginalImage(false, true, true);
			} else {
				wd.hideOriginalImage();
			}
		}
	}

	private class BackgroundImageItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public BackgroundImageItemListener(
				DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.displayBackgroundImage(false, true, true);
			} else {
				wd.hideBackgroundImage();
			}
		}
	}

	private class AverageIntensityImageItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public AverageIntensityImageItemListener(
				DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.displayAvgIntImage(false, true, true);
			} else {
				wd.hideAvgIntImage();
			}
		}
	}

	private class TracksItemListener implements java.awt.event.ItemListener {

		FNTDworkflow wf;
		WorkflowDialog wd;
		public TracksItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		/**
		 * Null displays are skipped, and a hidden display is left unchanged, so only open windows
		 * have their overlay toggled.
		 */
		private void showOverlay(FNTDdisplay display, boolean show) {
			if (display == null) return;
			if (display.isVisible()) {
				display.showOverlay(show);
			}
		}

		private void showOverlays(boolean show) {
			showOverlay(wd.imgDisplay, show);
			showOverlay(wd.bimgDisplay, show);
			showOverlay(wd.nimgDisplay, show);
			showOverlay(wd.avgImgDisplay, show);
			
		}

		public void itemStateChanged(ItemEvent ie) {
			if (ie.getStateChange() == ItemEvent.SELECTED) showOverlays(true);
			else showOverlays(false);
		}
	}

	private class TrackspotsItemListener implements ItemListener{

		FNTDworkflow wf;
		WorkflowDialog wd;
		public TrackspotsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		/**
		 * The event's state is ignored. Both keys are read from wd.displayPane, not from the pane
		 * built above, and pushed to every display that is not null, so wd.displayPane must be set
		 * before the user clicks.
		 */
		public void itemStateChanged(ItemEvent e) {

			if (wd.imgDisplay != null) 
				wd.imgDisplay.setOverlaysKey(
						wd.displayPane.getKey2(), wd.displayPane.getKey3());
			if (wd.bimgDisplay != null) 
				wd.bimgDisplay.setOverlaysKey(
						wd.displayPane.getKey2(), wd.displayPane.getKey3());
			if (wd.nimgDisplay != null) 
				wd.nimgDisplay.setOverlaysKey(
						wd.displayPane.getKey2(), wd.displayPane.getKey3());
			if (wd.avgImgDisplay != null) 
				wd.avgImgDisplay.setOverlaysKey(
						wd.displayPane.getKey2(), wd.displayPane.getKey3());
		}
	}

	private class TrackResultsItemListener implements ItemListener {

		FNTDworkflow wf;
		WorkflowDialog wd;
		/**
		 * The same title is used to show the table and to find its window again when closing.
		 */
		final String title = "Track results";

		public TrackResultsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.tracksResults.show(title);
			} else {
				// The window is closed only if one with this title exists and is a TextWindow or
				// PlugInFrame. In any other case nothing happens.
				java.awt.Frame FR = WindowManager.getFrame(title);
				if (FR instanceof ij.text.TextWindow) {
					((ij.text.TextWindow) FR).close();
				} else if (FR instanceof ij.plugin.frame.PlugInFrame) {
					((ij.plugin.frame.PlugInFrame) FR).close();
				}
			}
		}
	}

	private class TrackspotResultsItemListener implements ItemListener {

		FNTDworkflow wf;
		WorkflowDialog wd;
		/**
		 * Two titles give the raw and corrected tables separate windows, so each can be found and
		 * closed on its own.
		 */
		final String titleRaw = "Trackspot Results (raw)";
		final String title = "Trackspot Results (after correction)";

		public TrackspotResultsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// A table whose counter is zero is not shown, so no empty results window is
				// opened.
				if (wd.trackspotsRawResults.getCounter() != 0) {
					wd.trackspotsRawResults.show(titleRaw);
				}
				if (wd.trackspotsResults.getCounter() != 0) {
					wd.trackspotsResults.show(title);
				}
			} else {
				// Uses the same counter check as when showing, so a window is only looked up for a
				// table that could have been opened.
				if (wd.trackspotsRawResults.getCounter() != 0) {
					java.awt.Frame FR =  WindowManager.getFrame(titleRaw);
					if (FR instanceof ij.text.TextWindow) {
						((ij.text.TextWindow) FR).close();
					} else if (FR instanceof ij.plugin.frame.PlugInFrame) {
						((ij.plugin.frame.PlugInFrame) FR).close();
					}
				}
				if (wd.trackspotsResults.getCounter() != 0) {
					java.awt.Frame FR = WindowManager.getFrame(title);
					if (FR instanceof ij.text.TextWindow) {
						((ij.text.TextWindow) FR).close();
					} else if (FR instanceof ij.plugin.frame.PlugInFrame) {
						((ij.plugin.frame.PlugInFrame) FR).close();
					}
				}
			}
		}
	}
	
}
