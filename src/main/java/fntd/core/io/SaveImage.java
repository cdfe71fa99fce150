package fntd.core.io;

import fntd.core.output.FNTDoutput;

import ij.IJ;
import ij.ImagePlus;

/**
 * Saves an image (also a hyperstack) as TIFF.
 */
public class SaveImage {

    public static void saveTIFF(ImagePlus imp, String fileName) {
        FNTDoutput.message("Saving image to: " + fileName, 0);
        if (!IJ.saveAsTiff(imp, fileName))
            FNTDoutput.error("Cannot save image to " + fileName);
    }
}
