package Commons.Fitting.Gauss2D;

import org.apache.commons.math3.exception.ConvergenceException;
import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

/*
 * 
 *  This class acts as an entry point for the least squares fit to Gaussian functions, 
 *  using Apache Commons Least Squares Apache Fitting.
 * 
 * 
 */

public class TwoDGaussian {
	
	
	//These values are used to initialize the least squares optimization of the Gaussian. 
	private double[] x;
	private double[] y;
	private double[] data;
	private double[] newStart;
	private int[] optim_param;		//[0] = max number of evaluations; [1] = max number of iterations
	
	private LeastSquaresProblem lsp;
	
	private boolean haveOffset;
	

	public TwoDGaussian(double[] x,double[] y, double[] data, double[] newStart, int[] optim_param, boolean haveOffset) {
		this.x = x;
		this.y = y;
		this.data = data;
		this.newStart = newStart;
		this.optim_param = optim_param;
		this.haveOffset = haveOffset;
		buildlsb();
	}
	
	
	private void buildlsb() {	//Builds the lsb object with the MVF and MMF functions
		LeastSquaresBuilder lsb = new LeastSquaresBuilder();
		
		if (haveOffset){
			TwoDGaussianOffsetFunction tdgf = new TwoDGaussianOffsetFunction(x,y);
			lsb.model(tdgf.retMVF(), tdgf.retMMF());
		} else {
			TwoDGaussianFunction tdgf = new TwoDGaussianFunction(x,y);
			lsb.model(tdgf.retMVF(), tdgf.retMMF());
		}
		
		lsb.target(data);						//The data to fit
		lsb.start(newStart);					//The start parameters array
		lsb.maxEvaluations(optim_param[0]);		//Maximum number of evaluations to optimize
		lsb.maxIterations(optim_param[1]);		//Maximum number of iterations to optimize
		lsp = lsb.build();
		
		
	}
	

	
	public LeastSquaresOptimizer.Optimum doFit () throws MaxCountExceededException, ConvergenceException{
		
		LevenbergMarquardtOptimizer lmo = new LevenbergMarquardtOptimizer();
		LeastSquaresOptimizer.Optimum lsoo = lmo.optimize(lsp);			//Perform the least squares optimization, gives the output values
		
		return lsoo;							
		
		
	}
	
}
