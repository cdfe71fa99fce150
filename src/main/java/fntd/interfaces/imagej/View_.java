/*
 * ImageJ plugin that asks the user for a result file and opens it in an FNTDworkflow.
 */
package fntd.interfaces.imagej;

import fntd.core.workflow.FNTDworkflow;

import ij.io.OpenDialog;
import ij.plugin.PlugIn;

public class View_ implements PlugIn {
	public void run(String arg) {
		OpenDialog od = new OpenDialog("Load result file");
		new FNTDworkflow(od.getPath(), true, true);
	}
}
