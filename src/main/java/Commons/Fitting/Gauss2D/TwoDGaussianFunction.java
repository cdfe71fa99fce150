package Commons.Fitting.Gauss2D;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/**
 * 
 * Generates the MultiVariateVector/MatrixFunction needed to fit a bivariate Gaussian without offset.
 * The parameters are v = {amp, x0, y0, sigmaX, sigmaY, rho}:
 * f = amp * exp(-q / (2 (1 - rho^2))), q = dx^2/sigmaX^2 - 2 rho dx dy/(sigmaX sigmaY) + dy^2/sigmaY^2
 * 
 */

public class TwoDGaussianFunction {

	double[] x;
	double[] y;

	public TwoDGaussianFunction(double[] x, double[] y) {
		this.x = x;
		this.y = y;
	}

	// value of the Gaussian at (x, y)
	static double compute(double x, double y, double[] v) {
		return v[0] * Math.exp(exponent(x, y, v));
	}

	static double exponent(double x, double y, double[] v) {
		double u = (x - v[1]) / v[3];
		double w = (y - v[2]) / v[4];
		return -(u * u - 2 * v[5] * u * w + w * w) / (2 * (1 - v[5] * v[5]));
	}

	// derivatives of the Gaussian at (x, y) by amp, x0, y0, sigmaX, sigmaY, rho
	static double[] gradient(double x, double y, double[] v) {
		double u = (x - v[1]) / v[3];
		double w = (y - v[2]) / v[4];
		double r = v[5];
		double k = 1 - r * r;
		double e = Math.exp(exponent(x, y, v));
		double g = v[0] * e;
		return new double[] {
				e,
				g * (u - r * w) / (k * v[3]),
				g * (w - r * u) / (k * v[4]),
				g * (u * u - r * u * w) / (k * v[3]),
				g * (w * w - r * u * w) / (k * v[4]),
				g * (u * w / k - r * (u * u - 2 * r * u * w + w * w) / (k * k))
		};
	}

	public MultivariateVectorFunction retMVF() {
		return new MultivariateVectorFunction() {
			@Override
			public double[] value(double[] v) throws IllegalArgumentException {
				double[] values = new double[x.length];
				for (int i = 0; i < x.length; i++) {
					values[i] = compute(x[i], y[i], v);
				}
				return values;
			}
		};
	}

	public MultivariateMatrixFunction retMMF() {
		return new MultivariateMatrixFunction() {
			@Override
			public double[][] value(double[] v) throws IllegalArgumentException {
				double[][] jacobian = new double[x.length][];
				for (int i = 0; i < x.length; i++) {
					jacobian[i] = gradient(x[i], y[i], v);
				}
				return jacobian;
			}
		};
	}
}
