/*
 * Tests hyperstack helpers on 4 × 4 stacks whose planes are each filled with a code of their own
 * channel, slice and frame. Reading one pixel back therefore shows which source plane ended up
 * where. The tests cover substack extraction, first-slice removal, averaging over slices, and
 * depth under refraction.
 */
package fntd.core.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fntd.core.options.FNTDoptions;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

import org.junit.Test;

public class MiscTest {

	// every plane holds 1000 * frame + 10 * slice + channel (one-based)
	static ImagePlus hyperstack(int nChannels, int nSlices, int nFrames) {
		// The loops nest with channel fastest, then slice, then frame, matching ImageJ's default
		// plane order. This lets setDimensions place every plane correctly.
		ImageStack stack = new ImageStack(4, 4);
		for (int t = 1; t <= nFrames; t++)
			for (int z = 1; z <= nSlices; z++)
				for (int c = 1; c <= nChannels; c++) {
					FloatProcessor fp = new FloatProcessor(4, 4);
					fp.setValue(1000 * t + 10 * z + c);
					fp.fill();
					stack.addSlice(fp);
				}
		ImagePlus imp = new ImagePlus("h", stack);
		imp.setDimensions(nChannels, nSlices, nFrames);
		imp.setOpenAsHyperStack(true);
		return imp;
	}

	static float value(ImagePlus imp, int c, int z, int t) {
		// getStackIndex takes one-based channel, slice and frame. Any pixel works, since each
		// plane is filled evenly.
		return imp.getStack().getProcessor(imp.getStackIndex(c, z, t)).getf(0, 0);
	}

	@Test
	public void subsetKeepsTheFramesOfTheSquareWithAllChannelsAndSlices() {
		ImagePlus res = new SubstackExtractor(hyperstack(2, 3, 16)).getSubstack(2, 3);
		assertEquals(4, res.getNFrames());
		assertEquals(3, res.getNSlices());
		assertEquals(2, res.getNChannels());
		// Numbered 1 to 16 in rows of four, frames 6, 7, 10 and 11 are rows 2–3 and columns 2–3.
		int[] frames = { 6, 7, 10, 11 };
		for (int t = 1; t <= 4; t++)
			assertEquals(1000 * frames[t - 1] + 10 * 3 + 2, value(res, 2, 3, t), 0);
	}

	@Test
	public void firstSliceRemovedInEveryChannelAndFrame() {
		// The remaining slices move up by one: new slice 1 of channel 1, frame 2 holds 2021 from
		// old slice 2, and new slice 2 holds old slice 3.
		ImagePlus res = FirstSliceRemover.remove(hyperstack(2, 3, 2));
		assertEquals(2, res.getNSlices());
		assertEquals(2, res.getNChannels());
		assertEquals(2, res.getNFrames());
		assertEquals(2000 + 20 + 1, value(res, 1, 1, 2), 0);
		assertEquals(1000 + 30 + 2, value(res, 2, 2, 1), 0);
	}

	@Test
	public void averageIntensityKeepsChannelsAndFramesApart() {
		ImagePlus avg = ImageIntensityAverager.getImage(hyperstack(2, 3, 2));
		assertEquals(1, avg.getNSlices());
		// Averaging slices 1 to 3 gives 10·(1 + 2 + 3)/3 = 20 added to 1000·frame + channel.
		assertEquals(1000 + 20 + 2, value(avg, 2, 1, 1), 1e-3);
		assertEquals(2000 + 20 + 1, value(avg, 1, 1, 2), 1e-3);
	}

	@Test
	public void actualDepthIsNominalWithoutRefractionAndFollowsTheIndices() {
		FNTDoptions options = new FNTDoptions();
		options.sampleOptions.voxelSize_z_um = 0.5;
		options.sampleOptions.opticalParam_NumAp = 1.0;
		options.sampleOptions.opticalParam_n1 = 1.0;
		options.sampleOptions.opticalParam_n2 = 1.0;
		double[] slices = { 1, 4 }, zero = { 0, 0 };
		// With equal indices and NA 1.0, depth is just the slice times 0.5 µm: 1 → 0.5 and 4 →
		// 2.0.
		assertArrayEquals(new double[] { 0.5, 2.0 }, ActualDepthFinder.getActualDepths_um(slices, zero, zero, options), 1e-12);

		options.sampleOptions.opticalParam_NumAp = 0.9;
		options.sampleOptions.opticalParam_n2 = 1.76;
		// A sample index above the immersion index makes the depth larger than nominal. A lower
		// index makes it smaller.
		assertTrue(ActualDepthFinder.getActualDepths_um(slices, zero, zero, options)[1] > 2.0);
		options.sampleOptions.opticalParam_n1 = 1.518;
		options.sampleOptions.opticalParam_n2 = 1.33;
		assertTrue(ActualDepthFinder.getActualDepths_um(slices, zero, zero, options)[1] < 2.0);
	}
}
