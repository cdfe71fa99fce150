/*
 * Drives the workflow window through its own buttons on synthetic stacks, in the order process,
 * track, edit, evaluate and exit. It checks which buttons are enabled and which display boxes are
 * ticked after each step. Every touch of the GUI goes through invokeAndWait on the event thread,
 * and background work is awaited by polling the workflow's state there. The tests also cover
 * cancelling a worker and background subtraction on a stack with several dimensions. onEDT, click,
 * waitFor and find are shared with ViewTest.
 */
package fntd.core.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fntd.SyntheticImages;
import fntd.core.options.FNTDoptions;
import fntd.core.workflow.workers.BackgroundSubtractor;

import ij.ImagePlus;

import java.awt.Component;
import java.awt.Container;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The workflow window driven through its own buttons (run under xvfb-run).
 */
public class WorkflowDialogTest {

	/** three tilted tracks through all 10 slices */
	static final double[][] LINES = { { 12, 10, 0.5, 0.3, 1, 10 }, { 45, 14, -0.4, 0.5, 1, 10 },
			{ 20, 48, 0.3, -0.2, 1, 10 } };

	@Test
	public void processTrackDeleteAndEvaluateThroughTheButtons() throws Exception {
		// Title, default options and an image held in memory instead of a file.
		FNTDworkflow wf = new FNTDworkflow("W", new FNTDoptions(), SyntheticImages.stack(64, 64, 10, LINES, 100, 1.5, 1));
		WorkflowDialog wd = startWindow(wf);
		assertEquals("W", wd.getTitle());
		// Tracking stays disabled until a processed image exists.
		assertFalse(wd.actionsPane.trackButton.isEnabled());

		click(wd.actionsPane.processButton);
		// The status is a bit mask; only the processed-image bit is tested.
		waitFor(() -> (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
		assertTrue(wd.actionsPane.trackButton.isEnabled());
		assertFalse(wd.actionsPane.evaluateButton.isEnabled());
		assertTrue(wd.displayPane.processedImageCheckBox.isSelected());
		assertNotNull(wd.nimgDisplay.getImageWindow());

		click(wd.actionsPane.trackButton);
		waitFor(() -> wf.overlays != null);
		assertTrue(wd.actionsPane.evaluateButton.isEnabled());
		assertTrue(wd.displayPane.trackingOverlayCheckBox.isSelected());
		assertNotNull(wd.nimgDisplay.img.getOverlay());
		assertEquals(3, wf.getTrackspots().getNTracks());

		// the first track of the list goes, and the evaluation without it
		JList<?> list = find(wf.ted, JList.class);
		// Selects the first row, then clicks the first MyButton found in ted; both the list and
		// the track count drop from 3 to 2.
		onEDT(() -> list.setSelectedIndex(0));
		click(find(wf.ted, MyButton.class));
		assertEquals(2, list.getModel().getSize());
		assertEquals(2, wf.getTrackspots().getNTracks());

		click(wd.actionsPane.evaluateButton);
		waitFor(() -> (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
		// The evaluation has one row per remaining track.
		assertEquals(2, wd.tracksResults.size());
		assertTrue(wd.displayPane.trackResultsCheckBox.isSelected());
		assertTrue(wd.actionsPane.saveButton.isEnabled());

		click(wd.buttonPane.exitButton);
		// Exit disposes of the main dialog and of ted.
		assertFalse(wd.isDisplayable());
		assertFalse(wf.ted.isDisplayable());
	}

	@Test
	public void processingAgainShowsTheNewProcessedImage() throws Exception {
		FNTDworkflow wf = new FNTDworkflow("A", new FNTDoptions(), SyntheticImages.stack(64, 64, 10, LINES, 100, 1.5, 1));
		WorkflowDialog wd = startWindow(wf);
		click(wd.actionsPane.processButton);
		waitFor(() -> wf.nimg != null);
		// the processed image hidden by the user, then made anew
		click(wd.displayPane.processedImageCheckBox);
		// The old image is kept, so its replacement is recognised by identity.
		ImagePlus old = wf.nimg;
		click(wd.actionsPane.processButton);
		waitFor(() -> wf.nimg != old);
		// waitFor only sees the field change; the pause lets the display updates queued after it
		// run first.
		Thread.sleep(500);
		boolean[] shown = new boolean[2];
		// Both values are read in one event-thread task, so they describe the same moment.
		onEDT(() -> {
			shown[0] = wd.displayPane.processedImageCheckBox.isSelected();
			shown[1] = wd.nimgDisplay.img == wf.nimg && wf.nimg.getWindow() != null && wf.nimg.getWindow().isShowing();
		});
		assertTrue(shown[0]);
		assertTrue(shown[1]);
		click(wd.buttonPane.exitButton);
	}

	@Test
	public void cancelledWorkerEndsItsAction() throws Exception {
		FNTDworkflow wf = new FNTDworkflow("C", new FNTDoptions(), SyntheticImages.stack(256, 256, 20, LINES, 100, 1.5, 2));
		// The action is started directly, not through a button, so the flag is cleared here.
		wf.currentActionfinished = false;
		onEDT(() -> {
			try {
				wf.runSubtractBackground(wf.getOriginalImage());
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Cancel is clicked in the same event-thread task that started the subtraction, before
			// any other event can run.
			wf.pc.cancelButton.doClick();
		});
		waitFor(wf::curActionIsFinished);
		assertTrue(wf.bs.isCancelled());
		assertFalse(wf.pc.isDisplayable());
		// After cancelling, the processed-image bit stays clear.
		assertEquals(0, wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT);
	}

	@Test
	public void backgroundSubtractionKeepsThePlanesOfAMultiChannelStack() throws Exception {
		// 2 channels x 3 slices x 2 frames, the spot of each plane at its own place
		double[][] spots = new double[12][];
		// One spot per plane at (8+3i, 10+2i), shown only on plane i+1; the last, i=11, lands at
		// (41, 32) inside 48×48.
		for (int i = 0; i < 12; i++)
			spots[i] = new double[] { 8 + 3 * i, 10 + 2 * i, 0, 0, i + 1, i + 1 };
		ImagePlus imp = SyntheticImages.stack(48, 48, 12, spots, 100, 1.5, 3);
		// Channels, slices, frames: 2×3×2 gives the 12 planes.
		imp.setDimensions(2, 3, 2);
		BackgroundSubtractor bs = new BackgroundSubtractor(imp, new FNTDoptions());
		bs.execute();
		// get is called so that the planes are compared only after the subtraction.
		bs.get();
		for (int i = 1; i <= 12; i++) {
			// For each plane, every input pixel must equal net plus background to within 1e-3.
			float[] in = (float[]) imp.getStack().getPixels(i);
			float[] net = (float[]) bs.getProcessedImage().getStack().getPixels(i);
			float[] bkg = (float[]) bs.getBackgroundImage().getStack().getPixels(i);
			for (int k = 0; k < in.length; k++)
				assertEquals("plane " + i, in[k], net[k] + bkg[k], 1e-3);
		}
	}

	/**
	 * mainDialog is read only after invokeAndWait has returned, so startWithGUI has already run.
	 */
	static WorkflowDialog startWindow(FNTDworkflow wf) throws Exception {
		onEDT(() -> {
			try {
				wf.startWithGUI(WorkflowDialog.START_NO_OPTIONS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		return wf.mainDialog;
	}

	static void onEDT(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void click(AbstractButton button) throws Exception {
		onEDT(button::doClick);
	}

	/** polls the condition on the event thread, so that no listener is half way */
	static void waitFor(BooleanSupplier condition) throws Exception {
		// Fails with "timed out" after 120 s.
		long end = System.currentTimeMillis() + 120000;
		boolean[] met = { false };
		while (!met[0]) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The pause comes before each poll, including the first.
			Thread.sleep(100);
			onEDT(() -> met[0] = condition.getAsBoolean());
		}
	}

	/**
	 * Depth first; returns the first component of the type in component order, nested ones
	 * included, or null if there is none.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
