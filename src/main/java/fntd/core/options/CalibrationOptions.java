/*
 * Holds the five numbers the result correctors read: clamping limits for the FOV and sensitivity
 * factors, and the angular correction coefficient. Values come from defaults, a copy, the ImageJ
 * preferences or an options file, and are written back by toPrefs and toXML. Preference keys and
 * XML attribute names must match between reading and writing, or stored values silently fall back
 * to defaults. With coefficient 1, a track at 60 degrees has path ratio 2 and gets factor
 * 1/(1+1*(2-1)) = 0.5; with 0, every angular factor is 1.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;

import ij.Prefs;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Calibration options: the numbers the result correctors read. */
public final class CalibrationOptions implements Serializable {
	// limits of the field-of-view correction factors
	public double fovCorrLowerLimit = 0.5;
	/**
	 * FOVnonUniformityCorrector applies Math.max(lower, Math.min(upper, v)). If the lower limit
	 * exceeds the upper one, every factor therefore ends up equal to the lower limit.
	 */
	public double fovCorrUpperLimit = 2.0;
	// limits of the sensitivity correction factors
	public double sensCorrLowerLimit = 0.5;
	/**
	 * SensitivityFluctuationCorrector clamps its per-frame factors the same way.
	 */
	public double sensCorrUpperLimit = 2.0;
	// coefficient of the angular dependency correction
	public double angularCorrCoefficient = 1.0;

	//-----------------------------------------------------------------------------

	public CalibrationOptions() {
	}

	//-----------------------------------------------------------------------------

	public CalibrationOptions(CalibrationOptions org) {
		// Field-by-field copy, so later edits to either object do not affect the other.
		fovCorrLowerLimit = org.fovCorrLowerLimit;
		fovCorrUpperLimit = org.fovCorrUpperLimit;
		sensCorrLowerLimit = org.sensCorrLowerLimit;
		sensCorrUpperLimit = org.sensCorrUpperLimit;
		angularCorrCoefficient = org.angularCorrCoefficient;
	}

	//-----------------------------------------------------------------------------

	/** Values from the ImageJ preferences (defaults where none are stored). */
	public CalibrationOptions(boolean fromPrefs) {
		this();
		if (fromPrefs) {
			// Prefs.get returns the current field value when the key is absent, so the defaults
			// above apply.
			fovCorrLowerLimit = Prefs.get("fntd.CalibrationOptions.fovCorrLowerLimit", fovCorrLowerLimit);
			fovCorrUpperLimit = Prefs.get("fntd.CalibrationOptions.fovCorrUpperLimit", fovCorrUpperLimit);
			sensCorrLowerLimit = Prefs.get("fntd.CalibrationOptions.sensCorrLowerLimit", sensCorrLowerLimit);
			sensCorrUpperLimit = Prefs.get("fntd.CalibrationOptions.sensCorrUpperLimit", sensCorrUpperLimit);
			angularCorrCoefficient = Prefs.get("fntd.CalibrationOptions.angularCorrCoefficient", angularCorrCoefficient);
		}
	}

	//-----------------------------------------------------------------------------

	/** Values from an options file (defaults where attributes are missing). */
	public CalibrationOptions(ReadXML optionXML) {
		this();
		// A missing attribute yields the default as text, parsed straight back. Text that is not a
		// number makes parseDouble throw NumberFormatException.
		fovCorrLowerLimit = Double.parseDouble(optionXML.getValue("CalibrationOptions", "fovCorrLowerLimit", Double.toString(fovCorrLowerLimit)));
		fovCorrUpperLimit = Double.parseDouble(optionXML.getValue("CalibrationOptions", "fovCorrUpperLimit", Double.toString(fovCorrUpperLimit)));
		sensCorrLowerLimit = Double.parseDouble(optionXML.getValue("CalibrationOptions", "sensCorrLowerLimit", Double.toString(sensCorrLowerLimit)));
		sensCorrUpperLimit = Double.parseDouble(optionXML.getValue("CalibrationOptions", "sensCorrUpperLimit", Double.toString(sensCorrUpperLimit)));
		angularCorrCoefficient = Double.parseDouble(optionXML.getValue("CalibrationOptions", "angularCorrCoefficient", Double.toString(angularCorrCoefficient)));
	}

	//-----------------------------------------------------------------------------

	public void toPrefs() {
		// Keys must stay identical to those read in the preferences constructor.
		Prefs.set("fntd.CalibrationOptions.fovCorrLowerLimit", fovCorrLowerLimit);
		Prefs.set("fntd.CalibrationOptions.fovCorrUpperLimit", fovCorrUpperLimit);
		Prefs.set("fntd.CalibrationOptions.sensCorrLowerLimit", sensCorrLowerLimit);
		Prefs.set("fntd.CalibrationOptions.sensCorrUpperLimit", sensCorrUpperLimit);
		Prefs.set("fntd.CalibrationOptions.angularCorrCoefficient", angularCorrCoefficient);
	}

	//-----------------------------------------------------------------------------

	/** The element "CalibrationOptions" for the options file, one attribute per field. */
	public Element toXML(Document doc) {
		Element el = doc.createElement("CalibrationOptions");
		// Attribute names must stay identical to those read in the ReadXML constructor.
		el.setAttribute("fovCorrLowerLimit", Double.toString(fovCorrLowerLimit));
		el.setAttribute("fovCorrUpperLimit", Double.toString(fovCorrUpperLimit));
		el.setAttribute("sensCorrLowerLimit", Double.toString(sensCorrLowerLimit));
		el.setAttribute("sensCorrUpperLimit", Double.toString(sensCorrUpperLimit));
		el.setAttribute("angularCorrCoefficient", Double.toString(angularCorrCoefficient));
		return el;
	}
}
