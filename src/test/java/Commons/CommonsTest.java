/*
 * Checks two helpers: that the mean and standard deviation skip NaN entries and an all-false
 * selection yields no values, and that the Gaussian fit recovers a synthetic spot's width and
 * amplitude.
 */
package Commons;

import static org.junit.Assert.assertEquals;

import Commons.Fitting.Gauss1D.Gauss1Dfit;

import org.junit.Test;

public class CommonsTest {

	@Test
	public void meanAndSDSkipNaNAndAnEmptySelectionSelectsNothing() {
		assertEquals(2.0, ArrayCalc.getMeanValue(new double[] { Double.NaN, 1, 3 }), 1e-12);
		// Without the NaN, {1, 3} has mean 2 and squared deviations summing to 2; dividing by n -
		// 1 = 1 gives sqrt(2).
		assertEquals(Math.sqrt(2.0), ArrayCalc.getSDValue(new double[] { Double.NaN, 1, 3 }), 1e-12);
		assertEquals(0.0, ArrayCalc.getSDValue(new double[] { 5 }), 0);

		double[][] table = { { 2, 3, 4 } };
		assertEquals(0, ArrayIndexing.getSubColumn(table, 0, new boolean[] { false, false, false }).length);
	}

	@Test
	public void gaussFitFindsItsOwnStart() {
		double[] x = new double[121], y = new double[121], value = new double[121];
		for (int i = 0; i < 121; i++) {
			// i % 11 and i / 11 span 0..10, so x covers 5..15 and y covers 15..25, an 11 by 11
			// grid centred on (10, 20).
			x[i] = 10 + i % 11 - 5;
			y[i] = 20 + i / 11 - 5;
			// Offset 10, amplitude 50, sigma 1.5, centred on (10, 20).
			value[i] = 10 + 50 * Math.exp(-((x[i] - 10) * (x[i] - 10) + (y[i] - 20) * (y[i] - 20)) / (2 * 1.5 * 1.5));
		}
		Gauss1Dfit fit = new Gauss1Dfit(x, y, 10, 20, value, true);
		fit.doFit();
		assertEquals(1.5, fit.sigmaX, 0.01);
		assertEquals(50, fit.amp, 0.1);
	}
}
