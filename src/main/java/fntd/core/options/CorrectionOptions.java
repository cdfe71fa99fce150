/*
 * Holds the switches and settings for image and result corrections: saturation, count rate,
 * background method and window, and whether each of the four result correctors runs. Values come
 * from defaults, a copy, the ImageJ preferences, an options file or a dialog, and are written out
 * by toPrefs and toXML. Each corrector checks its own flag in its constructor and otherwise leaves
 * its results unchanged. Field names appear in parallel lists across every method here, so adding
 * a field means extending each list.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Correction options: image corrections, background and the four result correctors. */
public final class CorrectionOptions implements Serializable {
	// image corrections before the background
	public boolean correctSaturation = false;
	public boolean useAdjustedCountRate = false;
	// background: "Mosaic" or "None"; window size in px
	public String correctionBackground = "Mosaic";
	public int backgroundWindowSize = 20;
	// result correctors
	public boolean correctSphericalAberration = false;
	/**
	 * When this is off, FOV_CORR_FACTOR keeps whatever it held, and
	 * SensitivityFluctuationCorrector still multiplies that into its intensities.
	 */
	public boolean correctFOVnonUniformity = false;
	public boolean correctSensitivityFluctuation = false;
	/**
	 * Read by AngularDependencyCorrector, which then writes ANGULAR_CORR_FACTOR from the corrected
	 * polar angle.
	 */
	public boolean correctAngularDependency = false;

	//-----------------------------------------------------------------------------

	public CorrectionOptions() {
	}

	//-----------------------------------------------------------------------------

	public CorrectionOptions(CorrectionOptions org) {
		correctSaturation = org.correctSaturation;
		useAdjustedCountRate = org.useAdjustedCountRate;
		correctionBackground = org.correctionBackground;
		backgroundWindowSize = org.backgroundWindowSize;
		correctSphericalAberration = org.correctSphericalAberration;
		correctFOVnonUniformity = org.correctFOVnonUniformity;
		correctSensitivityFluctuation = org.correctSensitivityFluctuation;
		correctAngularDependency = org.correctAngularDependency;
	}

	//-----------------------------------------------------------------------------

	/** Values from the ImageJ preferences (defaults where none are stored). */
	public CorrectionOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			correctSaturation = Prefs.get("fntd.CorrectionOptions.correctSaturation", correctSaturation);
			useAdjustedCountRate = Prefs.get("fntd.CorrectionOptions.useAdjustedCountRate", useAdjustedCountRate);
			correctionBackground = Prefs.get("fntd.CorrectionOptions.correctionBackground", correctionBackground);
			// The stored value is read back as a double and cast to int, dropping any fraction.
			backgroundWindowSize = (int) Prefs.get("fntd.CorrectionOptions.backgroundWindowSize", backgroundWindowSize);
			correctSphericalAberration = Prefs.get("fntd.CorrectionOptions.correctSphericalAberration", correctSphericalAberration);
			correctFOVnonUniformity = Prefs.get("fntd.CorrectionOptions.correctFOVnonUniformity", correctFOVnonUniformity);
			correctSensitivityFluctuation = Prefs.get("fntd.CorrectionOptions.correctSensitivityFluctuation", correctSensitivityFluctuation);
			correctAngularDependency = Prefs.get("fntd.CorrectionOptions.correctAngularDependency", correctAngularDependency);
		}
	}

	//-----------------------------------------------------------------------------

	/** Values from an options file (defaults where attributes are missing). */
	public CorrectionOptions(ReadXML optionXML) {
		this();
		// Boolean.parseBoolean gives true only for "true", ignoring case; any other text, such as
		// "yes" or "1", reads as false.
		correctSaturation = Boolean.parseBoolean(optionXML.getValue("CorrectionOptions", "correctSaturation", Boolean.toString(correctSaturation)));
		useAdjustedCountRate = Boolean.parseBoolean(optionXML.getValue("CorrectionOptions", "useAdjustedCountRate", Boolean.toString(useAdjustedCountRate)));
		// Whatever text the file holds is taken as is, without checking it against "Mosaic" or
		// "None".
		correctionBackground = optionXML.getValue("CorrectionOptions", "correctionBackground", correctionBackground);
		// parseInt throws NumberFormatException for text that is not an integer, such as "20.5".
		backgroundWindowSize = Integer.parseInt(optionXML.getValue("CorrectionOptions", "backgroundWindowSize", Integer.toString(backgroundWindowSize)));
		correctSphericalAberration = Boolean.parseBoolean(optionXML.getValue("CorrectionOptions", "correctSphericalAberration", Boolean.toString(correctSphericalAberration)));
		correctFOVnonUniformity = Boolean.parseBoolean(optionXML.getValue("CorrectionOptions", "correctFOVnonUniformity", Boolean.toString(correctFOVnonUniformity)));
		correctSensitivityFluctuation = Boolean.parseBoolean(optionXML.getValue("CorrectionOptions", "correctSensitivityFluctuation", Boolean.toString(correctSensitivityFluctuation)));
		correctAngularDependency = Boolean.parseBoolean(optionXML.getValue("CorrectionOptions", "correctAngularDependency", Boolean.toString(correctAngularDependency)));
	}

	//-----------------------------------------------------------------------------

	public void toPrefs() {
		Prefs.set("fntd.CorrectionOptions.correctSaturation", correctSaturation);
		Prefs.set("fntd.CorrectionOptions.useAdjustedCountRate", useAdjustedCountRate);
		Prefs.set("fntd.CorrectionOptions.correctionBackground", correctionBackground);
		// Uses the int overload, and the preferences constructor reads it back as a double.
		Prefs.set("fntd.CorrectionOptions.backgroundWindowSize", backgroundWindowSize);
		Prefs.set("fntd.CorrectionOptions.correctSphericalAberration", correctSphericalAberration);
		Prefs.set("fntd.CorrectionOptions.correctFOVnonUniformity", correctFOVnonUniformity);
		Prefs.set("fntd.CorrectionOptions.correctSensitivityFluctuation", correctSensitivityFluctuation);
		Prefs.set("fntd.CorrectionOptions.correctAngularDependency", correctAngularDependency);
	}

	//-----------------------------------------------------------------------------

	/** The element "CorrectionOptions" for the options file, one attribute per field. */
	public Element toXML(Document doc) {
		Element el = doc.createElement("CorrectionOptions");
		el.setAttribute("correctSaturation", Boolean.toString(correctSaturation));
		el.setAttribute("useAdjustedCountRate", Boolean.toString(useAdjustedCountRate));
		// Written as plain text, so getValue in ReadXML returns exactly this string.
		el.setAttribute("correctionBackground", correctionBackground);
		el.setAttribute("backgroundWindowSize", Integer.toString(backgroundWindowSize));
		el.setAttribute("correctSphericalAberration", Boolean.toString(correctSphericalAberration));
		el.setAttribute("correctFOVnonUniformity", Boolean.toString(correctFOVnonUniformity));
		el.setAttribute("correctSensitivityFluctuation", Boolean.toString(correctSensitivityFluctuation));
		el.setAttribute("correctAngularDependency", Boolean.toString(correctAngularDependency));
		return el;
	}

	//-----------------------------------------------------------------------------

	/** Edits the values in a dialog; Cancel keeps the old values and returns false. */
	public boolean getValuesViaDialog() {
		GenericDialog gd = new GenericDialog("Correction options");
		gd.addCheckbox("Correct_saturation", correctSaturation);
		gd.addCheckbox("Use_adjusted_count_rate", useAdjustedCountRate);
		// The two items here are the only values the dialog can return for the background.
		gd.addChoice("Background", new String[] {"Mosaic", "None"}, correctionBackground);
		// Zero decimal places, eight columns wide, with "px" as the unit label.
		gd.addNumericField("Background_window_size", backgroundWindowSize, 0, 8, "px");
		gd.addCheckbox("Correct_spherical_aberration", correctSphericalAberration);
		gd.addCheckbox("Correct_FOV_non-uniformity", correctFOVnonUniformity);
		gd.addCheckbox("Correct_sensitivity_fluctuation", correctSensitivityFluctuation);
		gd.addCheckbox("Correct_angular_dependency", correctAngularDependency);
		gd.showDialog();

		// Returning before any getNext call leaves every field as it was.
		if (gd.wasCanceled()) return false;

		// GenericDialog hands back values in the order the items were added, counting each kind
		// separately. These reads must follow the checkboxes, the choice and the numeric field in
		// that same order, or values land in the wrong fields.
		correctSaturation = gd.getNextBoolean();
		useAdjustedCountRate = gd.getNextBoolean();
		correctionBackground = gd.getNextChoice();
		// The cast truncates toward zero, so an entry of 20.9 gives 20.
		backgroundWindowSize = (int) gd.getNextNumber();
		correctSphericalAberration = gd.getNextBoolean();
		correctFOVnonUniformity = gd.getNextBoolean();
		correctSensitivityFluctuation = gd.getNextBoolean();
		correctAngularDependency = gd.getNextBoolean();
		// True only after all eight fields have been replaced from the dialog.
		return true;
	}
}
