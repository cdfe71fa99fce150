package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Processing options: preparation of the image before the tracking. */
public final class ProcessingOptions implements Serializable {
	// drop the first slice of every channel and frame
	public boolean removeFirstSlice = false;

	//-----------------------------------------------------------------------------

	public ProcessingOptions() {
	}

	//-----------------------------------------------------------------------------

	public ProcessingOptions(ProcessingOptions org) {
		removeFirstSlice = org.removeFirstSlice;
	}

	//-----------------------------------------------------------------------------

	/** Values from the ImageJ preferences (defaults where none are stored). */
	public ProcessingOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			removeFirstSlice = Prefs.get("fntd.ProcessingOptions.removeFirstSlice", removeFirstSlice);
		}
	}

	//-----------------------------------------------------------------------------

	/** Values from an options file (defaults where attributes are missing). */
	public ProcessingOptions(ReadXML optionXML) {
		this();
		removeFirstSlice = Boolean.parseBoolean(optionXML.getValue("ProcessingOptions", "removeFirstSlice", Boolean.toString(removeFirstSlice)));
	}

	//-----------------------------------------------------------------------------

	public void toPrefs() {
		Prefs.set("fntd.ProcessingOptions.removeFirstSlice", removeFirstSlice);
	}

	//-----------------------------------------------------------------------------

	/** The element "ProcessingOptions" for the options file, one attribute per field. */
	public Element toXML(Document doc) {
		Element el = doc.createElement("ProcessingOptions");
		el.setAttribute("removeFirstSlice", Boolean.toString(removeFirstSlice));
		return el;
	}

	//-----------------------------------------------------------------------------

	/** Edits the values in a dialog; Cancel keeps the old values and returns false. */
	public boolean getValuesViaDialog() {
		GenericDialog gd = new GenericDialog("Processing options");
		gd.addCheckbox("Remove_first_slice", removeFirstSlice);
		gd.showDialog();

		if (gd.wasCanceled()) return false;

		removeFirstSlice = gd.getNextBoolean();
		return true;
	}
}
