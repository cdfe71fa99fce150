package fntd.core.io;

import ij.IJ;
import ij.ImagePlus;

import java.io.IOException;

/**
 * Opens an image file (TIFF, and whatever else ImageJ's opener reads).
 */
public class OpenImage {

    public static ImagePlus open(String fileName) throws IOException {
        ImagePlus imp = IJ.openImage(fileName);
        if (imp == null)
            throw new IOException("Cannot open image: " + fileName);
        return imp;
    }
}
