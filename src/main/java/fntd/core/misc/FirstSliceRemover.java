package fntd.core.misc;

import ij.ImagePlus;
import ij.plugin.Duplicator;

/**
 * Removes the first slice of every channel and frame of a hyperstack.
 */
public class FirstSliceRemover {

	public static ImagePlus remove(ImagePlus img) {
		ImagePlus res = new Duplicator().run(img, 1, img.getNChannels(), 2, img.getNSlices(), 1, img.getNFrames());
		res.setTitle(img.getTitle());
		return res;
	}
}
