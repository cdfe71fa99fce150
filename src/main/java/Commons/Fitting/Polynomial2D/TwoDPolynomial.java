package Commons.Fitting.Polynomial2D;

import fntd.core.output.FNTDoutput;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;

/*
 * 
 * This class acts as an entry point for the least squares fit to Polynomial functions, 
 * using Apache Commons Least Squares Apache Fitting.
 * 
 * 
 */

public class TwoDPolynomial {
	private double[] x;
	private double[] y;
	private double[] data;
	private int degree;
	
	private double[] newStart;
	private int[] optim_param;		//[0] = max number of evaluations; [1] = max number of iterations
	
	private LeastSquaresProblem lsp;
	
	
	public TwoDPolynomial(double[] x,double[] y, double[] data, int degree, double[] newStart, int[] optim_param) {	//newStart needs (degree+1)^2 entries
		this.x = x;
		this.y = y;
		this.data = data;
		this.degree = degree;
		this.newStart = newStart;
		if (newStart.length != (degree+1)*(degree+1)){
			FNTDoutput.error("Start value array does not match degree!");
		}
		this.optim_param = optim_param;
		buildlsb();
	}
	
	private void buildlsb() {	//Builds the lsb object with the MVF and MMF functions
		LeastSquaresBuilder lsb = new LeastSquaresBuilder();
		TwoDPolynomialFunction tdpf = new TwoDPolynomialFunction(x,y,degree);
		
		lsb.model(tdpf.retMVF(), tdpf.retMMF());
		lsb.target(data);									//The data to fit
		lsb.start(newStart);								//The start parameters array
		lsb.maxEvaluations(optim_param[0]);								//Maximum number of evaluations to optimize
		lsb.maxIterations(optim_param[1]);								//Maximum number of iterations to optimize
		lsp = lsb.build();
		
	}
	
	public LeastSquaresOptimizer.Optimum doFit () {
		
		LevenbergMarquardtOptimizer lmo = new LevenbergMarquardtOptimizer();
		LeastSquaresOptimizer.Optimum lsoo = lmo.optimize(lsp);			//Perform the least squares optimization, gives the output values
		
		return lsoo;							
		
		
	}
}
