package fntd.core.misc;

import fntd.core.options.FNTDoptions;

/**
 * Converts slice numbers into depths below the surface. The focus moves by voxelSize_z_um per
 * slice in the immersion medium (refractive index n1); in the detector (n2) the marginal rays of the
 * objective (numerical aperture NA) meet at a depth scaled by tan(asin(NA/n1)) / tan(asin(NA/n2)).
 */
public class ActualDepthFinder {

	public static double[] getActualDepths_um(double[] sliceNo, double[] x_um, double[] y_um, FNTDoptions options) {
		double numAp = options.sampleOptions.opticalParam_NumAp;
		double n1 = options.sampleOptions.opticalParam_n1;
		double n2 = options.sampleOptions.opticalParam_n2;
		double factor = 1.0;
		if (n1 != n2)
			factor = Math.tan(Math.asin(numAp / n1)) / Math.tan(Math.asin(numAp / n2));

		double[] depth_um = new double[sliceNo.length];
		for (int i = 0; i < sliceNo.length; i++)
			depth_um[i] = sliceNo[i] * options.sampleOptions.voxelSize_z_um * factor;
		return depth_um;
	}
}
