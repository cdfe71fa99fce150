package Commons.Fitting.Gauss1D;

import Commons.ArrayCalc;

import ij.measure.CurveFitter;

import java.util.ArrayList;
import java.util.Arrays;

/*
 * 
 * This class is used to fit a given series of elevation values.
 * It relies on the CurveFitter in ImageJ, so only constrained fit parameters (like offset = 0) are possible.
 * The Gaussian is fitted as an exponential in the squared distance r^2 to the center (x0, y0).
 * 
 */

public class Gauss1Dfit {


	CurveFitter curveFitter;	//This uses ImageJ-CurveFitter right now, which is a very limited fitter.
	boolean withOffset;		//This is true when the gauss3D fit that is used has an offset parameter.
	
	public double amp = 0, vol = 0, sigmaX = 0, sigmaY = 0, rho = 0, offset = 0, x0 = 0, y0 = 0;
	
	
	//Constructor
	public Gauss1Dfit(ArrayList<Double> xList, ArrayList<Double> yList, double x0, double y0, ArrayList<Double> valueList, boolean withOffset) {
		// collect the data to fit
		double[] x = new double[xList.size()];
		double[] y = new double[xList.size()];
		double[] value = new double[xList.size()];

		for (int i = 0; i < x.length; i++) {
			x[i] = xList.get(i);
			y[i] = yList.get(i);
			value[i] = valueList.get(i);
		}
	
		this.withOffset = withOffset;
		setCurveFitter(x,y,x0,y0,value);
	}
	
	//Constructor
		public Gauss1Dfit(double[] x, double[] y, double x0, double y0, double[] value, boolean withOffset) {
			this.withOffset = withOffset;
			setCurveFitter(x,y,x0,y0,value);
		}
		
		// the first data point is left out of the fit
		private void setCurveFitter(double[] x, double[] y, double x0, double y0, double[] value) {
			this.x0 = x0;
			this.y0 = y0;
			double[] r2 = new double[x.length];
			for (int i = 0; i < x.length; i++ ) {
				r2[i] = (x[i]-x0)*(x[i]-x0)+(y[i]-y0)*(y[i]-y0);
			}
			curveFitter = new CurveFitter(Arrays.copyOfRange(r2, 1, r2.length), Arrays.copyOfRange(value, 1, value.length));
			}
	

		// start values from the data: amplitude and offset from the values, width from the distances
		public void doFit() {
			double[] value = curveFitter.getYPoints();
			double min = ArrayCalc.getMinValue(value), max = ArrayCalc.getMaxValue(value);
			doFit(withOffset ? max - min : max, Math.sqrt(ArrayCalc.getMaxValue(curveFitter.getXPoints())) / 2, min);
		}
		
		public void doFit(double ampInit, double sigmaInit, double offsetInit) {
		
		
		double[] bestParams = null;
		
		
		if (withOffset) {		// y = a*exp(-b*r2) + c
			curveFitter.setInitialParameters(new double[] {ampInit, 1/(2*sigmaInit*sigmaInit), offsetInit});
			curveFitter.doFit(CurveFitter.EXP_WITH_OFFSET);	
			bestParams = curveFitter.getParams();
			offset = bestParams[2];
		} else	{				// y = a*exp(b*r2)
			curveFitter.setInitialParameters(new double[] {ampInit, -1/(2*sigmaInit*sigmaInit), 0});
			curveFitter.doFit(CurveFitter.EXPONENTIAL);	
			bestParams = curveFitter.getParams();
			offset = 0;
		}
				
		bestParams[1] = Math.abs(bestParams[1]);
		if (bestParams[1] > 0) {
			sigmaX = 1/Math.sqrt(2*bestParams[1]);
			amp = (bestParams[0]);
		} else {
			amp = 0;
			sigmaX = 0;
		}
				
		
		rho = 0;
		sigmaY = sigmaX;
		vol = amp * 2 * Math.PI * sigmaX * sigmaY;
		
		}
	
}
