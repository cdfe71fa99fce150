/*
 * ImageJ plugin that runs the FNTD analysis workflow on the current image after the user picks
 * where its options come from: a chosen file, ImageJ's saved settings, or defaults. The options
 * and image go into an FNTDworkflow with a GUI, and once that returns, the workflow's options are
 * read back and stored with toPrefs.
 */
package fntd.interfaces.imagej;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.workflow.FNTDworkflow;
import fntd.core.workflow.WorkflowDialog;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Analysis_ implements PlugIn {
	public void run(String arg) {
		ImagePlus imp = IJ.getImage();

		Object[] optionsForDialog = { "Load option file", "ImageJ's save settings", "Default options" };
		int n = JOptionPane.showOptionDialog(
				WindowManager.getActiveWindow(),
		"Which options to use with image",
		"Please select",
		JOptionPane.YES_NO_CANCEL_OPTION,
		JOptionPane.QUESTION_MESSAGE,
		null,
		optionsForDialog,
		optionsForDialog[0]);
		FNTDoptions options = null;
		switch(n) {
		case 0:
			OpenDialog od = new OpenDialog("Load option file");
			try {
				options = new FNTDoptions(od.getPath());
			} catch (Exception e) {
				FNTDoutput.warning("Error while loading option from file.");
			}
			break;
		case 1:
			options = new FNTDoptions(true);
			break;
		// A closed dialog or the third button both end here and fall back to default options.
		default:
			options = new FNTDoptions();
		}

		// The regex drops every non-word character, so a title such as "scan 01.tif" becomes
		// "scan01tif".
		FNTDworkflow wf=new FNTDworkflow(imp.getTitle().replaceAll("[\\W+]", ""), options, imp);
		try {
			wf.startWithGUI(WorkflowDialog.START_FROM_IMAGEJ);
		} catch (InterruptedException e) {
			Logger.getLogger(Analysis_.class.getName()).log(Level.SEVERE, null, e);
		}
		options = wf.getOptions();
		options.toPrefs();
	}
}
