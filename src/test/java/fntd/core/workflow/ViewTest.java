/*
 * Builds one synthetic stack and processes it twice through the command line: once with "-U",
 * leaving the CSV tables and processed image under the prefix U, and once without it, leaving
 * F.fntd. The tests then reopen these results in the workflow window. They do so either through
 * the FNTDworkflow constructors or through the View_ and Analysis_ plug-ins, which runPlugIn
 * starts in a thread of their own and waitForWindow then finds. Every test depends on the static
 * dir and options set once before the class. The onEDT, click and waitFor helpers come from
 * WorkflowDialogTest.
 */
package fntd.core.workflow;

import static fntd.core.workflow.WorkflowDialogTest.click;
import static fntd.core.workflow.WorkflowDialogTest.onEDT;
import static fntd.core.workflow.WorkflowDialogTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fntd.SyntheticImages;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;
import fntd.interfaces.Standalone;
import fntd.interfaces.imagej.Analysis_;
import fntd.interfaces.imagej.View_;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Prefs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Results opened again in the workflow window: `view`, and the ImageJ plug-ins (run under xvfb-run).
 */
public class ViewTest {
	/**
	 * One folder serves every test of the class and is deleted after the last one.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * dir ends with the separator, so file names are appended to it directly.
	 */
	static String dir, options;

	@BeforeClass
	public static void processTwice() throws Exception {
		dir = folder.getRoot().getPath() + File.separator;
		// Width 64, height 64 and 10 slices, with the three lines from WorkflowDialogTest.
		IJ.saveAsTiff(SyntheticImages.stack(64, 64, 10, WorkflowDialogTest.LINES, 100, 1.5, 1), dir + "stack.tif");
		options = dir + "d.xml";
		// The option file must exist before both process runs, and the later TrackResults readings
		// use it too.
		Standalone.main(new String[] { "defaultOptions", "-o", options });
		// This run leaves U_Tracks.csv and U_processedImage.tif behind; the run without "-U"
		// leaves F.fntd.
		Standalone.main(new String[] { "process", "-s", dir + "U", "-i", dir + "stack.tif", "-o", options, "-U" });
		Standalone.main(new String[] { "process", "-s", dir + "F", "-i", dir + "stack.tif", "-o", options });
	}

	@Test
	public void unpackedResultsAreShownAndEvaluateToTheSameTracks() throws Exception {
		FNTDworkflow[] wf = new FNTDworkflow[1];
		// The one-element array lets the lambda run on the event thread hand out the object it
		// builds.
		onEDT(() -> wf[0] = new FNTDworkflow("U", dir + "U_processedImage.tif", options, dir + "U", true, false));
		waitFor(() -> wf[0].overlays != null);
		WorkflowDialog wd = wf[0].mainDialog;
		assertTrue(wd.displayPane.trackResultsCheckBox.isSelected());
		assertTrue(wd.displayPane.trackingOverlayCheckBox.isSelected());
		assertTrue(wd.nimgDisplay.img.getOverlay().size() > 0);

		// The flag left over from loading is cleared, so the wait below lasts until the evaluation
		// ends.
		wf[0].currentActionfinished = false;
		click(wd.actionsPane.evaluateButton);
		waitFor(wf[0]::curActionIsFinished);
		// The tracks read back from the CSV must match the evaluated ones in every column to 1e-9;
		// a failure is labelled with the column name.
		double[][] read = new TrackResults(dir + "U_Tracks.csv", new FNTDoptions(options)).getProperties();
		double[][] evaluated = wf[0].getTrackResults().getProperties();
		for (int col = 0; col < read.length; col++)
			assertArrayEquals(TrackResults.getColumnName(col), read[col], evaluated[col], 1e-9);
		assertTrue(wd.displayPane.trackResultsCheckBox.isSelected());
		click(wd.buttonPane.exitButton);
	}

	@Test
	public void fntdFileIsShownWithOverlaysAndTables() throws Exception {
		FNTDworkflow wf = new FNTDworkflow(dir + "F.fntd", true, false);
		// Both conditions must hold before the tables are counted.
		waitFor(() -> wf.overlays != null && wf.mainDialog.displayPane.trackResultsCheckBox.isSelected());
		// One table per line of LINES.
		assertEquals(3, wf.mainDialog.tracksResults.size());
		assertTrue(wf.mainDialog.nimgDisplay.img.getOverlay().size() > 0);
		click(wf.mainDialog.buttonPane.exitButton);
	}

	@Test
	public void failedReadingEndsTheActionWithoutAWindow() throws Exception {
		// A missing file still has to end the action, leave no main dialog and close pc.
		FNTDworkflow wf = new FNTDworkflow(dir + "nosuch.fntd", true, false);
		waitFor(wf::curActionIsFinished);
		assertNull(wf.mainDialog);
		assertFalse(wf.pc.isDisplayable());
	}

	/** notes whether it was ever built from a file */
	static class Probe implements Serializable {
		/**
		 * The field is static, so it still shows after deserialisation whether readObject ever
		 * ran.
		 */
		static boolean read;

		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}

	@Test
	public void aResultsFileHoldingOtherTypesIsRefusedBeforeTheyAreBuilt() throws Exception {
		// The header is valid, but a Probe follows it; reading must stop before that object is
		// built, so read stays false.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dir + "other.fntd"))) {
			out.writeObject(FNTDresultsWriter.FILE_TYPE);
			out.writeObject(FNTDresultsWriter.FILE_VERSION);
			out.writeObject(new Probe());
		}
		FNTDworkflow wf = new FNTDworkflow(dir + "other.fntd", true, false);
		waitFor(wf::curActionIsFinished);
		assertNull(wf.mainDialog);
		assertFalse(Probe.read);
	}

	@Test
	public void viewPlugInOpensTheFileChosen() throws Exception {
		// Under a thread with macro options, ImageJ's dialogs take their answers from them; the
		// brackets hold the path as a single value.
		runPlugIn(() -> new View_().run(""), "path=[" + dir + "F.fntd]");
		WorkflowDialog wd = waitForWorkflowDialog();
		waitFor(() -> wd.displayPane.trackResultsCheckBox.isSelected());
		assertTrue(wd.fromImageJ);
		assertEquals(3, wd.tracksResults.size());
		click(wd.buttonPane.exitButton);
	}

	@Test
	public void analysisPlugInRunsOnImageJsImageWithDefaultOptions() throws Exception {
		ImagePlus imp = IJ.openImage(dir + "stack.tif");
		onEDT(imp::show);
		// No macro options are given, so the choice between option sources shows as a real dialog,
		// answered by the click below.
		runPlugIn(() -> new Analysis_().run(""), null);
		JDialog choice = waitForWindow(JDialog.class);
		click(button(choice, "Default options"));
		WorkflowDialog wd = waitForWorkflowDialog();
		assertTrue(wd.fromImageJ);
		assertTrue(wd.actionsPane.processButton.isEnabled());
		// Waits until the options chosen are in ImageJ's preferences, with minTrackspots at 3.
		waitFor(() -> Prefs.get("fntd.LinkerOptions.minTrackspots", 0) == 3);
		click(wd.buttonPane.exitButton);
		// Leaving the workflow does not close ImageJ's own image window, so the test closes it
		// itself.
		assertTrue(imp.getWindow().isDisplayable());
		onEDT(imp::close);
	}

	/** runs a plug-in as ImageJ does, in a thread of its own that may carry macro options */
	static void runPlugIn(Runnable plugIn, String macroOptions) {
		// ImageJ hands macro options only to threads whose name starts with "Run$_".
		Thread thread = new Thread(plugIn, "Run$_test");
		// Without options, the plug-in's dialogs appear as they would for a user.
		if (macroOptions != null)
			Macro.setOptions(thread, macroOptions);
		thread.start();
	}

	/**
	 * Depth-first search by button text; the first match in component order wins, and null is
	 * returned if none matches.
	 */
	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			// A child that is not a matching button but is a container is searched in turn.
			AbstractButton found = (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
					? (AbstractButton) child : (child instanceof Container) ? button((Container) child, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static WorkflowDialog waitForWorkflowDialog() throws Exception {
		return waitForWindow(WorkflowDialog.class);
	}

	static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
		Object[] found = { null };
		waitFor(() -> {
			// Every window is scanned on each poll; once a showing one of the type is found, the
			// wait ends.
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found[0] = w;
			return found[0] != null;
		});
		return type.cast(found[0]);
	}
}
