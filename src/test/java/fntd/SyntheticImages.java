package fntd;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import java.util.Random;

/**
 * Synthetic FNTD stacks for the tests: straight tracks of Gaussian spots on a noisy background.
 */
public class SyntheticImages {

	/**
	 * @param lines each {x0, y0, dxPerSlice, dyPerSlice, firstSlice, lastSlice} (one-based slices);
	 *              the spot of slice s lies at x0 + dx * (s - firstSlice), y0 + dy * (s - firstSlice)
	 */
	public static ImagePlus stack(int w, int h, int nSlices, double[][] lines, double amp, double sigma, long seed) {
		Random random = new Random(seed);
		ImageStack stack = new ImageStack(w, h);
		for (int s = 1; s <= nSlices; s++) {
			float[] pixels = new float[w * h];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = (float) (100 + 2 * random.nextGaussian());
			for (double[] line : lines) {
				if (s < line[4] || s > line[5])
					continue;
				double cx = line[0] + line[2] * (s - line[4]), cy = line[1] + line[3] * (s - line[4]);
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++)
						pixels[y * w + x] += (float) (amp * Math.exp(-((x - cx) * (x - cx) + (y - cy) * (y - cy)) / (2 * sigma * sigma)));
			}
			stack.addSlice(new FloatProcessor(w, h, pixels));
		}
		ImagePlus imp = new ImagePlus("synthetic", stack);
		imp.setDimensions(1, nSlices, 1);
		return imp;
	}
}
