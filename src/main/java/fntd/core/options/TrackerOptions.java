package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Tracker options: detection of the trackspots in each slice. */
public final class TrackerOptions implements Serializable {
	// threshold is an absolute intensity (true) or the upper percentile in % (false)
	public boolean absoluteThreshold = false;
	// cut-off of the non-particle discrimination score
	public double cut = 0.1;
	// radius of a trackspot in px
	public int rad = 3;
	public double threshold = 1.0;

	//-----------------------------------------------------------------------------

	public TrackerOptions() {
	}

	//-----------------------------------------------------------------------------

	public TrackerOptions(TrackerOptions org) {
		absoluteThreshold = org.absoluteThreshold;
		cut = org.cut;
		rad = org.rad;
		threshold = org.threshold;
	}

	//-----------------------------------------------------------------------------

	/** Values from the ImageJ preferences (defaults where none are stored). */
	public TrackerOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			absoluteThreshold = Prefs.get("fntd.TrackerOptions.absoluteThreshold", absoluteThreshold);
			cut = Prefs.get("fntd.TrackerOptions.cut", cut);
			rad = (int) Prefs.get("fntd.TrackerOptions.rad", rad);
			threshold = Prefs.get("fntd.TrackerOptions.threshold", threshold);
		}
	}

	//-----------------------------------------------------------------------------

	/** Values from an options file (defaults where attributes are missing). */
	public TrackerOptions(ReadXML optionXML) {
		this();
		absoluteThreshold = Boolean.parseBoolean(optionXML.getValue("TrackerOptions", "absoluteThreshold", Boolean.toString(absoluteThreshold)));
		cut = Double.parseDouble(optionXML.getValue("TrackerOptions", "cut", Double.toString(cut)));
		rad = Integer.parseInt(optionXML.getValue("TrackerOptions", "rad", Integer.toString(rad)));
		threshold = Double.parseDouble(optionXML.getValue("TrackerOptions", "threshold", Double.toString(threshold)));
	}

	//-----------------------------------------------------------------------------

	public void toPrefs() {
		Prefs.set("fntd.TrackerOptions.absoluteThreshold", absoluteThreshold);
		Prefs.set("fntd.TrackerOptions.cut", cut);
		Prefs.set("fntd.TrackerOptions.rad", rad);
		Prefs.set("fntd.TrackerOptions.threshold", threshold);
	}

	//-----------------------------------------------------------------------------

	/** The element "TrackerOptions" for the options file, one attribute per field. */
	public Element toXML(Document doc) {
		Element el = doc.createElement("TrackerOptions");
		el.setAttribute("absoluteThreshold", Boolean.toString(absoluteThreshold));
		el.setAttribute("cut", Double.toString(cut));
		el.setAttribute("rad", Integer.toString(rad));
		el.setAttribute("threshold", Double.toString(threshold));
		return el;
	}

	//-----------------------------------------------------------------------------

	/** Edits the values in a dialog; Cancel keeps the old values and returns false. */
	public boolean getValuesViaDialog() {
		GenericDialog gd = new GenericDialog("Tracker options");
		gd.addCheckbox("Absolute_threshold", absoluteThreshold);
		gd.addNumericField("Cut-off", cut, 3, 8, "");
		gd.addNumericField("Radius", rad, 0, 8, "px");
		gd.addNumericField("Threshold", threshold, 3, 8, "(% percentile or absolute)");
		gd.showDialog();

		if (gd.wasCanceled()) return false;

		absoluteThreshold = gd.getNextBoolean();
		cut = gd.getNextNumber();
		rad = (int) gd.getNextNumber();
		threshold = gd.getNextNumber();
		return true;
	}
}
