/*
 * Holds the sample settings (voxel size, optical parameters, surface tilt offsets) as public
 * mutable fields and moves them between a copy of another instance, the ImageJ preferences under
 * keys "fntd.SampleOptions.<field>", an XML element with one attribute per field, and a
 * GenericDialog. Each loading constructor starts from the field defaults, so a missing preference
 * or attribute leaves the default in place. The keys, attribute names and field order must stay
 * the same across the constructors, toPrefs, toXML and the dialog; a new field has to be added to
 * all of them, or it silently falls back to its default on that path.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Sample options: voxel size, optical parameters and detector surface. */
public final class SampleOptions implements Serializable {
	// voxel size in um
	public double voxelSize_x_um = 0.2;
	public double voxelSize_y_um = 0.2;
	public double voxelSize_z_um = 1.0;
	// numerical aperture of the objective, refractive indices of immersion medium (n1) and detector (n2)
	public double opticalParam_NumAp = 1.4;
	public double opticalParam_n1 = 1.518;
	public double opticalParam_n2 = 1.76;
	// tilt of the detector surface, subtracted from the track slopes
	public boolean surfaceParam_tiltCorrection = false;
	/**
	 * Both offsets default to 0 and are stored, written and edited whatever the tilt flag says, so
	 * their values survive while the correction is switched off.
	 */
	public double surfaceParam_xzSlopeOffset = 0;
	public double surfaceParam_yzSlopeOffset = 0;

	//-----------------------------------------------------------------------------

	public SampleOptions() {
	}

	//-----------------------------------------------------------------------------

	public SampleOptions(SampleOptions org) {
		// All nine fields are primitives, so the copy shares no state with org; a field missing
		// here would keep its default in the copy.
		voxelSize_x_um = org.voxelSize_x_um;
		voxelSize_y_um = org.voxelSize_y_um;
		voxelSize_z_um = org.voxelSize_z_um;
		opticalParam_NumAp = org.opticalParam_NumAp;
		opticalParam_n1 = org.opticalParam_n1;
		opticalParam_n2 = org.opticalParam_n2;
		surfaceParam_tiltCorrection = org.surfaceParam_tiltCorrection;
		surfaceParam_xzSlopeOffset = org.surfaceParam_xzSlopeOffset;
		surfaceParam_yzSlopeOffset = org.surfaceParam_yzSlopeOffset;
	}

	//-----------------------------------------------------------------------------

	/** Values from the ImageJ preferences (defaults where none are stored). */
	public SampleOptions(boolean fromPrefs) {
		// The field initializers have already run, so each field holds its default and serves as
		// the fallback passed to Prefs.get below.
		this();
		// With false the result equals new SampleOptions(): defaults only.
		if (fromPrefs) {
			// Prefs.get(key, default) returns the default when the key was never stored; the key
			// must match the one written in toPrefs exactly.
			voxelSize_x_um = Prefs.get("fntd.SampleOptions.voxelSize_x_um", voxelSize_x_um);
			voxelSize_y_um = Prefs.get("fntd.SampleOptions.voxelSize_y_um", voxelSize_y_um);
			voxelSize_z_um = Prefs.get("fntd.SampleOptions.voxelSize_z_um", voxelSize_z_um);
			opticalParam_NumAp = Prefs.get("fntd.SampleOptions.opticalParam_NumAp", opticalParam_NumAp);
			opticalParam_n1 = Prefs.get("fntd.SampleOptions.opticalParam_n1", opticalParam_n1);
			opticalParam_n2 = Prefs.get("fntd.SampleOptions.opticalParam_n2", opticalParam_n2);
			surfaceParam_tiltCorrection = Prefs.get("fntd.SampleOptions.surfaceParam_tiltCorrection", surfaceParam_tiltCorrection);
			surfaceParam_xzSlopeOffset = Prefs.get("fntd.SampleOptions.surfaceParam_xzSlopeOffset", surfaceParam_xzSlopeOffset);
			surfaceParam_yzSlopeOffset = Prefs.get("fntd.SampleOptions.surfaceParam_yzSlopeOffset", surfaceParam_yzSlopeOffset);
		}
	}

	//-----------------------------------------------------------------------------

	/** Values from an options file (defaults where attributes are missing). */
	public SampleOptions(ReadXML optionXML) {
		this();
		// The default is passed as text, so a missing attribute parses back to the same default; a
		// present but non-numeric attribute makes Double.parseDouble throw NumberFormatException.
		voxelSize_x_um = Double.parseDouble(optionXML.getValue("SampleOptions", "voxelSize_x_um", Double.toString(voxelSize_x_um)));
		voxelSize_y_um = Double.parseDouble(optionXML.getValue("SampleOptions", "voxelSize_y_um", Double.toString(voxelSize_y_um)));
		voxelSize_z_um = Double.parseDouble(optionXML.getValue("SampleOptions", "voxelSize_z_um", Double.toString(voxelSize_z_um)));
		opticalParam_NumAp = Double.parseDouble(optionXML.getValue("SampleOptions", "opticalParam_NumAp", Double.toString(opticalParam_NumAp)));
		opticalParam_n1 = Double.parseDouble(optionXML.getValue("SampleOptions", "opticalParam_n1", Double.toString(opticalParam_n1)));
		opticalParam_n2 = Double.parseDouble(optionXML.getValue("SampleOptions", "opticalParam_n2", Double.toString(opticalParam_n2)));
		// Boolean.parseBoolean never throws: only "true" in any letter case gives true, any other
		// text gives false.
		surfaceParam_tiltCorrection = Boolean.parseBoolean(optionXML.getValue("SampleOptions", "surfaceParam_tiltCorrection", Boolean.toString(surfaceParam_tiltCorrection)));
		surfaceParam_xzSlopeOffset = Double.parseDouble(optionXML.getValue("SampleOptions", "surfaceParam_xzSlopeOffset", Double.toString(surfaceParam_xzSlopeOffset)));
		surfaceParam_yzSlopeOffset = Double.parseDouble(optionXML.getValue("SampleOptions", "surfaceParam_yzSlopeOffset", Double.toString(surfaceParam_yzSlopeOffset)));
	}

	//-----------------------------------------------------------------------------

	public void toPrefs() {
		// These keys are the ones read by the boolean constructor; renaming one here loses the
		// stored value on the next load.
		Prefs.set("fntd.SampleOptions.voxelSize_x_um", voxelSize_x_um);
		Prefs.set("fntd.SampleOptions.voxelSize_y_um", voxelSize_y_um);
		Prefs.set("fntd.SampleOptions.voxelSize_z_um", voxelSize_z_um);
		Prefs.set("fntd.SampleOptions.opticalParam_NumAp", opticalParam_NumAp);
		Prefs.set("fntd.SampleOptions.opticalParam_n1", opticalParam_n1);
		Prefs.set("fntd.SampleOptions.opticalParam_n2", opticalParam_n2);
		Prefs.set("fntd.SampleOptions.surfaceParam_tiltCorrection", surfaceParam_tiltCorrection);
		Prefs.set("fntd.SampleOptions.surfaceParam_xzSlopeOffset", surfaceParam_xzSlopeOffset);
		Prefs.set("fntd.SampleOptions.surfaceParam_yzSlopeOffset", surfaceParam_yzSlopeOffset);
	}

	//-----------------------------------------------------------------------------

	/** The element "SampleOptions" for the options file, one attribute per field. */
	public Element toXML(Document doc) {
		// Attribute names match those read by the ReadXML constructor; Double.toString output such
		// as "1.518" is read back exactly by Double.parseDouble.
		Element el = doc.createElement("SampleOptions");
		el.setAttribute("voxelSize_x_um", Double.toString(voxelSize_x_um));
		el.setAttribute("voxelSize_y_um", Double.toString(voxelSize_y_um));
		el.setAttribute("voxelSize_z_um", Double.toString(voxelSize_z_um));
		el.setAttribute("opticalParam_NumAp", Double.toString(opticalParam_NumAp));
		el.setAttribute("opticalParam_n1", Double.toString(opticalParam_n1));
		el.setAttribute("opticalParam_n2", Double.toString(opticalParam_n2));
		el.setAttribute("surfaceParam_tiltCorrection", Boolean.toString(surfaceParam_tiltCorrection));
		el.setAttribute("surfaceParam_xzSlopeOffset", Double.toString(surfaceParam_xzSlopeOffset));
		el.setAttribute("surfaceParam_yzSlopeOffset", Double.toString(surfaceParam_yzSlopeOffset));
		return el;
	}

	//-----------------------------------------------------------------------------

	/** Edits the values in a dialog; Cancel keeps the old values and returns false. */
	public boolean getValuesViaDialog() {
		// addNumericField takes label, value, decimals shown, column width and units; the offsets
		// get 4 decimals because the values are small slopes.
		GenericDialog gd = new GenericDialog("Sample options");
		gd.addNumericField("Voxel_size_x", voxelSize_x_um, 3, 8, "um");
		gd.addNumericField("Voxel_size_y", voxelSize_y_um, 3, 8, "um");
		gd.addNumericField("Voxel_size_z", voxelSize_z_um, 3, 8, "um");
		gd.addNumericField("Numerical_aperture", opticalParam_NumAp, 3, 8, "");
		gd.addNumericField("Refractive_index_immersion (n1)", opticalParam_n1, 3, 8, "");
		gd.addNumericField("Refractive_index_detector (n2)", opticalParam_n2, 3, 8, "");
		// The checkbox sits between numeric fields; GenericDialog keeps separate read counters per
		// kind of field, so the getNext calls below must follow the order of each kind, not the
		// visual order.
		gd.addCheckbox("Tilt_correction", surfaceParam_tiltCorrection);
		gd.addNumericField("xz_slope_offset", surfaceParam_xzSlopeOffset, 4, 8, "");
		gd.addNumericField("yz_slope_offset", surfaceParam_yzSlopeOffset, 4, 8, "");
		gd.showDialog();

		// No field is assigned before this check, so Cancel leaves every value as it was.
		if (gd.wasCanceled()) return false;

		// getNextNumber returns the numeric fields in the order they were added; an entry that
		// cannot be parsed yields NaN, which is stored as is.
		voxelSize_x_um = gd.getNextNumber();
		voxelSize_y_um = gd.getNextNumber();
		voxelSize_z_um = gd.getNextNumber();
		opticalParam_NumAp = gd.getNextNumber();
		opticalParam_n1 = gd.getNextNumber();
		opticalParam_n2 = gd.getNextNumber();
		// Reads the only checkbox; the next getNextNumber still returns the seventh numeric field,
		// xz_slope_offset, because checkboxes do not advance the numeric counter.
		surfaceParam_tiltCorrection = gd.getNextBoolean();
		surfaceParam_xzSlopeOffset = gd.getNextNumber();
		surfaceParam_yzSlopeOffset = gd.getNextNumber();
		return true;
	}
}
