package Commons.Fitting.Polynomial2D;

import fntd.core.output.FNTDoutput;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;
import org.apache.commons.math3.analysis.MultivariateVectorFunction;

/**
 * 
 * Generates the funcions for MultiVariateVector/MatrixFunction which is needed to fit a 2D polynomial function of given degree.
 * The order of coefficients is x^0y^0, x^1y^0, ..., x^ky^0, x^0y^1, ... , x^ky^j .    
 * 
 */

public class TwoDPolynomialFunction {

	double[] x;
	double[] y;
	int degree;

	public TwoDPolynomialFunction(double[] x, double[] y, int degree) {

		this.x = x;
		this.y = y;
		this.degree = degree;
		
		if (x.length!=y.length) {
			FNTDoutput.error("Different array sizes for x and y --> will fail!");
		}
	}
/**
 * c(j*(degree+1)+i) 
 * is the coefficient for x^iy^j.
 * This way, the index is x = (i,j) --> x's in a row and y per column
 */
	
// This function returs a Multivariate Vector Function specific for given degree n of the 2D polynomial
	public MultivariateVectorFunction retMVF() {

		final MultivariateVectorFunction f = new MultivariateVectorFunction() {
			//This function maps the exponent pair (ix,iy) to the index of the c vector, so that (0,0) is 0-th, (degree,0) is degree-th, (0,1) is (degree+1)-th, and (degree, degree) is the last one.  
			int getIndex(int ix, int iy) {
				return iy*(degree+1)+ix;
			}
		//This is the main fitting function. Note that this works with parameter vector v and class members.
			double compute(double x, double y, double[] v) {
			
				double value = 0;
				//loop over given degree...
				for (int iy = 0; iy<=degree; iy++) {
					for (int ix = 0; ix<=degree; ix ++) {
						value += v[getIndex(ix,iy)] * Math.pow(x, ix) * Math.pow(y, iy);
					}
				}
				
				return value;
			}
	

			@Override
			public double[] value(double[] v) throws IllegalArgumentException {
				
				double[] values = new double[x.length];
				
				for (int i = 0; i < x.length; i++) {
					values[i] = compute(x[i],y[i],v);
				}
				return values;
			}
			
		};
		return f;
	}
	

	
/*
 * This defines the MultiVariateMatrixFunction (the jacobian) of given degree n for the LSQ-Optimization 
 */

	public MultivariateMatrixFunction retMMF() {
	
	final MultivariateMatrixFunction f = new MultivariateMatrixFunction() {
		int iyFromIndex (int index) {
			return index/(degree+1);		//integer division gives the exponent of y
		}
		int ixFromIndex (int index) {
			return index%(degree+1);		//the remainder gives the exponent of x
		}
		@Override
		public double[][] value(double[] point) throws IllegalArgumentException {
			return jacobian(point);
		}
		
		
		private double[][] jacobian(double[] v) {
			//This line generates the jacobian array columns-per-parameter and rows-per-pixel, thereby using (degree+1)^2 parameters overall
			double[][] jacobian = new double[x.length][(degree+1)*(degree+1)];		
		
			for (int i = 0; i < jacobian.length; i++) {		//i relates to the pixel index
				for (int index = 0; index < jacobian[0].length; index++) {	//index refers to the coefficient index in v
				
					int ix = ixFromIndex (index);
					int iy = iyFromIndex (index);
				
					
					jacobian[i][index]= Math.pow(x[i], ix) * Math.pow(y[i], iy); //pow(,0) = 1 -> this yields derivative of 1 for offset
				}
			}
			return jacobian;
		}
	};
	return f;
	}

}
