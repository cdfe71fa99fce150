package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Linker options: linking of trackspots into tracks and the track filter. */
public final class LinkerOptions implements Serializable {
	// join broken tracks after the linking
	public boolean relink = true;
	// largest x/y distance of a link in px
	public double maxDisplacement_px = 5.0;
	// a link may skip to slice + linkRange
	public int linkRange = 2;
	// a track with fewer trackspots or a shorter slice span fails the filter
	public int minTrackspots = 3;
	public int minSlices = 3;
	// trackspots of a slice closer than this are below critical distance
	public double criticalDistance_px = 6.0;

	//-----------------------------------------------------------------------------

	public LinkerOptions() {
	}

	//-----------------------------------------------------------------------------

	public LinkerOptions(LinkerOptions org) {
		relink = org.relink;
		maxDisplacement_px = org.maxDisplacement_px;
		linkRange = org.linkRange;
		minTrackspots = org.minTrackspots;
		minSlices = org.minSlices;
		criticalDistance_px = org.criticalDistance_px;
	}

	//-----------------------------------------------------------------------------

	/** Values from the ImageJ preferences (defaults where none are stored). */
	public LinkerOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			relink = Prefs.get("fntd.LinkerOptions.relink", relink);
			maxDisplacement_px = Prefs.get("fntd.LinkerOptions.maxDisplacement_px", maxDisplacement_px);
			linkRange = (int) Prefs.get("fntd.LinkerOptions.linkRange", linkRange);
			minTrackspots = (int) Prefs.get("fntd.LinkerOptions.minTrackspots", minTrackspots);
			minSlices = (int) Prefs.get("fntd.LinkerOptions.minSlices", minSlices);
			criticalDistance_px = Prefs.get("fntd.LinkerOptions.criticalDistance_px", criticalDistance_px);
		}
	}

	//-----------------------------------------------------------------------------

	/** Values from an options file (defaults where attributes are missing). */
	public LinkerOptions(ReadXML optionXML) {
		this();
		relink = Boolean.parseBoolean(optionXML.getValue("LinkerOptions", "relink", Boolean.toString(relink)));
		maxDisplacement_px = Double.parseDouble(optionXML.getValue("LinkerOptions", "maxDisplacement_px", Double.toString(maxDisplacement_px)));
		linkRange = Integer.parseInt(optionXML.getValue("LinkerOptions", "linkRange", Integer.toString(linkRange)));
		minTrackspots = Integer.parseInt(optionXML.getValue("LinkerOptions", "minTrackspots", Integer.toString(minTrackspots)));
		minSlices = Integer.parseInt(optionXML.getValue("LinkerOptions", "minSlices", Integer.toString(minSlices)));
		criticalDistance_px = Double.parseDouble(optionXML.getValue("LinkerOptions", "criticalDistance_px", Double.toString(criticalDistance_px)));
	}

	//-----------------------------------------------------------------------------

	public void toPrefs() {
		Prefs.set("fntd.LinkerOptions.relink", relink);
		Prefs.set("fntd.LinkerOptions.maxDisplacement_px", maxDisplacement_px);
		Prefs.set("fntd.LinkerOptions.linkRange", linkRange);
		Prefs.set("fntd.LinkerOptions.minTrackspots", minTrackspots);
		Prefs.set("fntd.LinkerOptions.minSlices", minSlices);
		Prefs.set("fntd.LinkerOptions.criticalDistance_px", criticalDistance_px);
	}

	//-----------------------------------------------------------------------------

	/** The element "LinkerOptions" for the options file, one attribute per field. */
	public Element toXML(Document doc) {
		Element el = doc.createElement("LinkerOptions");
		el.setAttribute("relink", Boolean.toString(relink));
		el.setAttribute("maxDisplacement_px", Double.toString(maxDisplacement_px));
		el.setAttribute("linkRange", Integer.toString(linkRange));
		el.setAttribute("minTrackspots", Integer.toString(minTrackspots));
		el.setAttribute("minSlices", Integer.toString(minSlices));
		el.setAttribute("criticalDistance_px", Double.toString(criticalDistance_px));
		return el;
	}

	//-----------------------------------------------------------------------------

	/** Edits the values in a dialog; Cancel keeps the old values and returns false. */
	public boolean getValuesViaDialog() {
		GenericDialog gd = new GenericDialog("Linker options");
		gd.addCheckbox("Relink_broken_tracks", relink);
		gd.addNumericField("Maximum_displacement", maxDisplacement_px, 2, 8, "px");
		gd.addNumericField("Link_range", linkRange, 0, 8, "slices");
		gd.addNumericField("Minimum_trackspots", minTrackspots, 0, 8, "per track");
		gd.addNumericField("Minimum_slices", minSlices, 0, 8, "per track");
		gd.addNumericField("Critical_distance", criticalDistance_px, 2, 8, "px");
		gd.showDialog();

		if (gd.wasCanceled()) return false;

		relink = gd.getNextBoolean();
		maxDisplacement_px = gd.getNextNumber();
		linkRange = (int) gd.getNextNumber();
		minTrackspots = (int) gd.getNextNumber();
		minSlices = (int) gd.getNextNumber();
		criticalDistance_px = gd.getNextNumber();
		return true;
	}
}
