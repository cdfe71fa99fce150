package Commons.Fitting.Gauss2D;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/**
 * 
 * Generates the MultiVariateVector/MatrixFunction needed to fit a bivariate Gaussian with offset.
 * The parameters are v = {amp, x0, y0, sigmaX, sigmaY, rho, offset}, the Gaussian as in
 * TwoDGaussianFunction plus the constant offset.
 * 
 */

public class TwoDGaussianOffsetFunction {

	double[] x;
	double[] y;

	public TwoDGaussianOffsetFunction(double[] x, double[] y) {
		this.x = x;
		this.y = y;
	}

	public MultivariateVectorFunction retMVF() {
		return new MultivariateVectorFunction() {
			@Override
			public double[] value(double[] v) throws IllegalArgumentException {
				double[] values = new double[x.length];
				for (int i = 0; i < x.length; i++) {
					values[i] = TwoDGaussianFunction.compute(x[i], y[i], v) + v[6];
				}
				return values;
			}
		};
	}

	public MultivariateMatrixFunction retMMF() {
		return new MultivariateMatrixFunction() {
			@Override
			public double[][] value(double[] v) throws IllegalArgumentException {
				double[][] jacobian = new double[x.length][7];
				for (int i = 0; i < x.length; i++) {
					System.arraycopy(TwoDGaussianFunction.gradient(x[i], y[i], v), 0, jacobian[i], 0, 6);
					jacobian[i][6] = 1.0;
				}
				return jacobian;
			}
		};
	}
}
