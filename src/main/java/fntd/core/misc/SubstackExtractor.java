package fntd.core.misc;

import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.ImageStack;

/**
 * Cuts a subset of frames out of an image whose frames form a square mosaic: frame no
 * (y-1)*nX + x (one-based) lies at column x and row y of the mosaic.
 */
public class SubstackExtractor {
	private final ImagePlus img;

	public SubstackExtractor(ImagePlus img) {
		this.img = img;
	}

	/**
	 * Returns the frames first..last in X and in Y with all their channels and slices.
	 *
	 * @param first one-based first frame in X and Y
	 * @param last  one-based last frame in X and Y
	 */
	public ImagePlus getSubstack(int first, int last) {
		int nChannels = img.getNChannels(), nSlices = img.getNSlices(), nFrames = img.getNFrames();
		int nX = (int) Math.round(Math.sqrt(nFrames));
		if (first < 1 || last < first || last > nX)
			FNTDoutput.error("Frames " + first + ".." + last + " do not lie in the " + nX + " x " + nX + " frames of the image.");

		ImageStack oldStack = img.getStack();
		ImageStack stack = new ImageStack(img.getWidth(), img.getHeight());
		for (int y = first; y <= last; y++) {
			for (int x = first; x <= last; x++) {
				int frame = (y - 1) * nX + x;
				for (int s = 1; s <= nSlices; s++) {
					for (int c = 1; c <= nChannels; c++) {
						int index = img.getStackIndex(c, s, frame);
						stack.addSlice(oldStack.getSliceLabel(index), oldStack.getProcessor(index));
					}
				}
			}
		}
		int n = last - first + 1;
		ImagePlus res = new ImagePlus("Subset of " + img.getTitle(), stack);
		res.setDimensions(nChannels, nSlices, n * n);
		res.setOpenAsHyperStack(true);
		res.setCalibration(img.getCalibration());
		return res;
	}
}
