/*
 * Groups the six option sets of an FNTD run (sample, processing, tracker, linker, correction,
 * calibration) and moves them as a whole between ImageJ preferences, XML files and a dialog. Each
 * route is handled group by group through the group's own constructor or method, so this class
 * fixes which groups exist and the XML envelope around them. getValuesViaDialog keeps a copy of
 * all groups to roll them back when the dialog is cancelled.
 */
package fntd.core.options;

import fntd.core.io.ReadXML;
import fntd.core.output.FNTDoutput;

import ij.Prefs;
import ij.gui.GenericDialog;

import java.awt.Button;
import java.awt.Panel;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serializable because FNTDresultsWriter stores this object with writeObject; the reader's class
 * filter admits the fntd.core.options package for it and its groups.
 */
public final class FNTDoptions implements Serializable {
	/**
	 * Written as the FileVersion attribute by saveAsXML; the XML constructor accepts 2.1 and also
	 * 2.0.
	 */
	private final String currentXMLfileVersion = "2.1";
	
	public SampleOptions                        sampleOptions = new SampleOptions();
	public ProcessingOptions		            processingOptions = new ProcessingOptions();
	public TrackerOptions  	                    trackerOptions = new TrackerOptions();
	public LinkerOptions 	                    linkerOptions = new LinkerOptions();
	public CorrectionOptions 	                correctionOptions = new CorrectionOptions();
	public CalibrationOptions                   calibrationOptions = new CalibrationOptions();

    //-----------------------------------------------------------------------------

	public FNTDoptions() {
	}
	
    //-----------------------------------------------------------------------------

	public FNTDoptions(FNTDoptions org) {
	    // Each group is rebuilt through its own copy constructor rather than sharing the
	    // original's group objects; getValuesViaDialog relies on this for its undo snapshot.
	    sampleOptions = new SampleOptions(org.sampleOptions);
        processingOptions = new ProcessingOptions(org.processingOptions);
        trackerOptions = new TrackerOptions(org.trackerOptions);
        linkerOptions = new LinkerOptions(org.linkerOptions);
        correctionOptions = new CorrectionOptions(org.correctionOptions);
        calibrationOptions = new CalibrationOptions(org.calibrationOptions);
	}
	
	//-----------------------------------------------------------------------------

	public FNTDoptions(boolean fromPrefs) {
		// Starts from defaults, which are kept when fromPrefs is false.
		this();
		if (fromPrefs) fromPrefs();
	}
	
	//-----------------------------------------------------------------------------

	private void fromPrefs() {
	    // Each group is replaced by one built from ImageJ preferences through its boolean
	    // constructor.
	    sampleOptions = new SampleOptions(true);
	    trackerOptions = new TrackerOptions(true);
	    linkerOptions = new LinkerOptions(true);
	    processingOptions = new ProcessingOptions(true);
	    correctionOptions = new CorrectionOptions(true);
        calibrationOptions = new CalibrationOptions(true);
	}

	//-----------------------------------------------------------------------------
	
	public void toPrefs() {
	    sampleOptions.toPrefs();
	    trackerOptions.toPrefs();
        linkerOptions.toPrefs();
        processingOptions.toPrefs();
        correctionOptions.toPrefs();
        calibrationOptions.toPrefs();
		// After every group has stored its values, savePreferences writes ImageJ's preferences
		// file.
		Prefs.savePreferences();
	}
	
	//-----------------------------------------------------------------------------
	
	public FNTDoptions(String xmlFileName) throws IOException {
		// Defaults are set first, so when the version is rejected below the object still holds
		// default groups.
		this();

		ReadXML optionXML = new ReadXML(xmlFileName);
		FNTDoutput.startMessage("Reading options from file "+xmlFileName);
		
		// The third argument is pre2.0; that value, like any version other than 2.1 or 2.0, takes
		// the default branch and no group is read from the file.
		String version = optionXML.getValue("", "FileVersion", "pre2.0");
		
		switch (version) {
			case "2.1":
				fromXML(optionXML);
				break;
			case "2.0":
				FNTDoutput.warning("Old file format for options detected! Please check if results are compromised.");
				// 2.0 files are read the same way as 2.1, only with a warning.
				fromXML(optionXML);
				break;
			default:
				FNTDoutput.error("Incompatible (<2.0) option file format detected. Please use FNTDclassic or FNTD (<v0.9.7) to convert to new (>= 2.1) format.");
				break;
		}
	}

    //-----------------------------------------------------------------------------

    private void fromXML(ReadXML optionXML) {
        // Each group builds itself from the same parsed file.
        sampleOptions = new SampleOptions(optionXML);
        correctionOptions = new CorrectionOptions(optionXML);
        trackerOptions = new TrackerOptions(optionXML);
        linkerOptions = new LinkerOptions(optionXML);
        processingOptions = new ProcessingOptions(optionXML);
        calibrationOptions = new CalibrationOptions(optionXML);
    }

    //-----------------------------------------------------------------------------
	
	public void saveAsXML(String xmlFileName) throws ParserConfigurationException, TransformerConfigurationException, TransformerException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // root elements
		Document doc = docBuilder.newDocument();
		// The root element carries the file version that the XML constructor switches on.
		Element rootElement = doc.createElement("FNTDoptions");
		rootElement.setAttribute("FileVersion", this.currentXMLfileVersion);

		doc.appendChild(rootElement);
		
        // Each of the six groups contributes one child element, built against this document.
        rootElement.appendChild(sampleOptions.toXML(doc));
		rootElement.appendChild(processingOptions.toXML(doc));
		rootElement.appendChild(correctionOptions.toXML(doc));
        rootElement.appendChild(trackerOptions.toXML(doc));
        rootElement.appendChild(linkerOptions.toXML(doc));
        rootElement.appendChild(calibrationOptions.toXML(doc));
		
		// write the content into xml file
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This property sets two-space indentation for the JDK's built-in transformer; INDENT
		// alone does not set the width.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(xmlFileName));
		transformer.transform(source, result);
	}
	
	//-----------------------------------------------------------------------------

	private class OptionsDialog extends GenericDialog {
		/**
		 * Five buttons open their group's dialog; calibration has none. Each lambda reads the
		 * outer field when clicked, so it acts on whichever group object is current at that
		 * moment.
		 */
		public OptionsDialog(String title) {
			super(title);

			Panel p = new Panel();
			Button buttonSampleOptions = new Button("Sample Options...");
			p.add(buttonSampleOptions);
			buttonSampleOptions.addActionListener(e -> sampleOptions.getValuesViaDialog());
			
			Button buttonProcessingOptions = new Button("Processing Options...");
			p.add(buttonProcessingOptions);
			buttonProcessingOptions.addActionListener(e -> processingOptions.getValuesViaDialog());

			Button buttonTrackerOptions = new Button("Tracker Options...");
			p.add(buttonTrackerOptions);
			buttonTrackerOptions.addActionListener(e -> trackerOptions.getValuesViaDialog());

			Button buttonLinkerOptions = new Button("Linker Options...");
			p.add(buttonLinkerOptions);
			buttonLinkerOptions.addActionListener(e -> linkerOptions.getValuesViaDialog());

            Button buttonCorrectionsOptions = new Button("Correction Options...");
            p.add(buttonCorrectionsOptions);
            buttonCorrectionsOptions.addActionListener(e -> correctionOptions.getValuesViaDialog());
			
			// All buttons sit in one panel added to the dialog's body.
			addPanel(p);
		}
	}
	
	//-----------------------------------------------------------------------------

	public boolean getValuesViaDialog() {
		// Snapshot of every group taken before any button dialog can change them.
		FNTDoptions undoOptions = new FNTDoptions(this);
		OptionsDialog od = new OptionsDialog("FNTD options");
		
		// GenericDialog is modal, so this returns only after OK or Cancel.
		od.showDialog();
		
		// Cancel restores all six groups from the snapshot, calibration included, and reports
		// false; OK keeps the edits and reports true.
		if (od.wasCanceled()) {
	    	sampleOptions = new SampleOptions(undoOptions.sampleOptions);
	        processingOptions = new ProcessingOptions(undoOptions.processingOptions);
	        trackerOptions = new TrackerOptions(undoOptions.trackerOptions);
	        linkerOptions = new LinkerOptions(undoOptions.linkerOptions);
	        correctionOptions = new CorrectionOptions(undoOptions.correctionOptions);
	        calibrationOptions = new CalibrationOptions(undoOptions.calibrationOptions);
	        return false;
		}
		return true;
	}
}
