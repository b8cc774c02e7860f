package mbsq.quarito.signalprocessing;

import java.awt.Color;

import mbsq.quarito.xyplot.Curve;
import mbsq.quarito.xyplot.XYPlotFrame;

/**
 * Class fits gaussian distribution to the given data.
 * All data is given in the constructor. Function to fit
 * is of the form y=a*exp(-b*(x-x0)*(x-x0)). 
 * NOTE : returns 0.0's if unable to fit
 */
public class GaussianDistributionFit
{
    /**
     * Constructor gets x/y data and initial estimation of the parameters.
     * In this case vector of parameters is constructed of {a, b, x0}
     */
    public GaussianDistributionFit(double [] x, double [] y, double [] startParams)
    {
	// Sizes follow startParams, but calcDerivatives and nextEstimate use only the first three
	// entries, so at least three are needed.
	m_A = new double[startParams.length][startParams.length];
	m_b = new double[startParams.length]; 
	// Inputs are cloned, so fitting never changes the caller's arrays.
	if(x == null) m_x = null;
	else
	    m_x = x.clone();
	if(y == null) m_y = null;
	else
	    m_y = y.clone();
	if(startParams == null) m_modelParameters = null;
	else
	    m_modelParameters = startParams.clone();
	init();
    }
    /**
     * Default constructor.
     */
    public GaussianDistributionFit()
    {
	
    }
    /**
     * init function set default parameters
     */
    public void init()
    {
	
	// Lambda starts small so the first steps are close to plain Gauss-Newton steps.
	m_lambda = 0.000000001;// 1e-9;
	m_dc = 0.0001;//sensitivity of the minimum chi_square search
	m_nhu = 10.0;//factor by which lambda is scaled
    }
    /**
     * function evaluates model function for given x-s and 
     * parameters of the model (vector of parameters is construted 
     * of {a, b, x0}) 
     */
    public double [] evaluateFunction(double [] x, double [] par)
    {
	// par holds {a, b, x0}. Example: a=10, b=1, x0=-2 at x=-1 gives 10*e^-1, about 3.68.
	double [] y = new double[x.length];
	for(int k = 0; k < x.length; k++)
	    y[k] = par[0]*Math.exp(-par[1]*(x[k] - par[2])*(x[k] - par[2]));
	return y;
    }
    public double [] evaluateFunction()
    {
	// Result is kept in m_modelFunction, which getModelFunction returns.
	m_modelFunction = new double[m_x.length];
    	
	for(int k = 0; k < m_x.length; k++)
	    m_modelFunction[k] = m_modelParameters[0]*Math.exp(-m_modelParameters[1]*(m_x[k] -
						m_modelParameters[2])*(m_x[k] - m_modelParameters[2]));
	return m_modelFunction;
    }

    /**
     * calculates chi squeare (sum over all points with current vector
     * of parameters 
     */
    private double chiSquare()
    {   double c = 0.0, s;
    m_modelFunction = evaluateFunction();
    for(int k = 0; k < m_x.length; k++)
    {
	s=m_modelFunction[k]-m_y[k];
	c+=s*s; //Sum of squares of the differences.
    }
    return c;
    }
    /**
     * calculates chi squeare (sum over all points) for the given
     * model function values
     */
    private double chiSquare(double [] modelFunction)
    {   double c = 0.0, s;
    for(int k = 0; k < m_x.length; k++)
    {
	s=modelFunction[k]-m_y[k];
	c+=s*s; //Sum of squares of the differences.
    }
    return c;
    }
    /**
     * calculates chi squeare for the given model function
     * parameters
     */
    private double chiSquare(double [] x, double [] pars)
    {
	double c = 0.0, s;
	double [] modelFunction = evaluateFunction(x, pars);
	// Loops over m_x.length, so x must have at least as many points as m_x.
	for(int k = 0; k < m_x.length; k++)
	    {
		s=modelFunction[k]-m_y[k];
		c+=s*s; //Sum of squares of the differences.
	    }
	
	return c; 
    }
    /**
     * calculates derivatives matrix for current set 
     * of the model parameters
     */
    private void calcDerivatives()
    {
	m_A[0][0] =0.0; m_A[0][1] = 0.0; m_A[0][2] = 0.0;
	m_A[1][0] =0.0; m_A[1][1] = 0.0; m_A[1][2] = 0.0;
	m_A[2][0] =0.0; m_A[2][1] = 0.0; m_A[2][2] = 0.0;
	m_b[0] = 0.0; m_b[1] = 0.0; m_b[2] = 0.0;

	for(int k = 0; k < m_x.length; k++)
	{

	// f, g and h are the derivatives of the model with respect to a, b and x0: f, -a(x-x0)^2 f and
	// 2ab(x-x0) f.
	double f = Math.exp(-m_modelParameters[1]*(m_x[k] -
						 m_modelParameters[2])*(m_x[k] - m_modelParameters[2]));	
	double g = -m_modelParameters[0]*(m_x[k] - m_modelParameters[2])*(m_x[k] - m_modelParameters[2])*f;
	double h = 2*m_modelParameters[0]*m_modelParameters[1]*(m_x[k] -  m_modelParameters[2])*f;
	

	// Only the upper triangle is summed here; it is mirrored after the loop.
	m_A[0][0] += f*f;
	m_A[0][1] += f*g;
	m_A[0][2] += f*h;
	m_A[1][1] += g*g;
	m_A[1][2] += g*h;
	m_A[2][2] += h*h;

	double s = m_y[k] - m_modelParameters[0]*Math.exp(-m_modelParameters[1]*(m_x[k] -
						 m_modelParameters[2])*(m_x[k] - m_modelParameters[2]));
	
	// m_b is the gradient of chi-square: -2 times residual times each derivative.
	m_b[0]  +=-2*s*f;
	m_b[1]  +=-2*s*g;
	m_b[2]  +=-2*s*h;
    }  
    // Levenberg-Marquardt damping: scaling the diagonal by (1+lambda) shortens the step as lambda
    // grows.
    m_A[0][0] = (1+m_lambda)*m_A[0][0];
    m_A[1][0] = m_A[0][1];
    m_A[1][1] = (1+m_lambda)*m_A[1][1];
    m_A[2][0] = m_A[0][2];
    m_A[2][1] = m_A[1][2];
    m_A[2][2] = (1+m_lambda)*m_A[2][2];
  }

    /**
     * finds next set of the parameters for the new step 
     * of minimisation, produces result in aEst
     */
    private void nextEstimate(double []aEst)
    { 
	
    // Copied into the flat row-major layout GAUSSJ expects; it is inverted in place.
    double []a = new double[9];
    double [][]aInv = new double[3][3];
       
    int i ,j;
    for(i = 0; i < 3; i++)
	for(j = 0; j < 3; j++) a[3*i + j] = m_A[i][j];
       
    // A singular matrix is reported on the console and not passed up.
    try { m_gaussj.gaussj(a, 3);}
    catch(ArithmeticException e) {
    	System.out.println("Function gaussj() produced following exception : " + e.getMessage()); 
	}
    
    
    // m_A lacks the factor 2 of the chi-square Hessian, so the step -(2A)^-1 b becomes
    // -0.5*A^-1*b.
    for(i = 0; i < 3; i++)
	for(j = 0; j < 3; j++) aInv[i][j] = a[3*i + j];
    
    //calculate a_(i +1) = a_(i) - 0.5*A^(-1)*b
    
    aEst[0] = m_modelParameters[0] - 0.5*(aInv[0][0]*m_b[0] + aInv[0][1]*m_b[1] + aInv[0][2]*m_b[2]);
    aEst[1] = m_modelParameters[1] - 0.5*(aInv[1][0]*m_b[0] + aInv[1][1]*m_b[1] + aInv[1][2]*m_b[2]);
    aEst[2] = m_modelParameters[2] - 0.5*(aInv[2][0]*m_b[0] + aInv[2][1]*m_b[1] + aInv[2][2]*m_b[2]);
    
    }

    /**
     * Function actually does the fit giving 
     * the start point as the parameters from 
     * current object instance
     */
    public double [] fit()
    {

	init();//initialise all things that has to be
	// a_new holds candidates; m_modelParameters changes only when a candidate lowers chi.
	double [] a_new = m_modelParameters.clone();
	double chi, chi_new;
	
	
	do
	{
	    chi = chiSquare(evaluateFunction(m_x,m_modelParameters));
	    // A NaN chi-square is reported by setting all parameters to 0.0 and returning them.
	    if(Double.isNaN(chi))
	    {
		
		m_modelParameters[2] = m_modelParameters[1] = m_modelParameters[0] = 0.0;
		return m_modelParameters;
	    }

	    do
	    {
		
		calcDerivatives();
		nextEstimate(a_new);
		System.out.println("A : " + a_new[0] + " B : " + a_new[1] + " x0 : " +  a_new[2]);
 		chi_new = chiSquare(evaluateFunction(m_x, a_new));
		if(Double.isNaN(chi_new))
		{
		    
		    m_modelParameters[2] = m_modelParameters[1] = m_modelParameters[0] = 0.0;
		    return m_modelParameters;
		}
		// No improvement: lambda grows tenfold and the step is retried from the same point. Above
		// 1e20 the retries stop and the parameters stay unchanged.
		if(chi <= chi_new)
		{
		    m_lambda = m_lambda*m_nhu;
		    if(m_lambda > 1.0e20)break; //give up raising lambda
		}
		else 
		{
		    // Improvement: the step is accepted and lambda shrinks tenfold.
		    m_lambda = m_lambda/m_nhu;
		    for(int k = 0; k < 3; k++)m_modelParameters[k] = a_new[k];
		    break;
		}
	    }
	    while(true);
	    System.out.println("Chi = " + chi + " Chi_new = " + chi_new);
	}
	while((chi_new > chi) || ((chi - chi_new) >= m_dc));
	// Refreshes m_modelFunction so getModelFunction matches the final parameters.
	chiSquare();
	return m_modelParameters;
    }
     	/**
     * returns the final parameters which are as well set
     * inside the object structure by fit function
     */
    public double [] getFittedParameters()
    {
	// Returns the internal array, not a copy.
	return m_modelParameters;
    }
    /**
     * returns function values calculated for the final
     * fit 
     */
    public double [] getModelFunction()
    {
	return m_modelFunction;
    }

    public static void main(String [] args)
    {
	
	double [] x = new double[9];
	double []pars = new double[4];
	x[0] = -4.0; x[1] = -3.0; x[2] = -2.0; x[3] = -1.0;
	x[4] = 0.0; x[5] = 1.1; x[6] = 2.0; x[7] = 3.0; x[8] = 4.0;
	// y is generated from known parameters a=10, b=1, x0=-2, and the fit starts from 25, 3, -2.8,
	// so the plot compares start, true and fitted curves. Only the first three array entries are
	// used.
	pars[0] = 10.0;
	pars[1] = 1.0;
	pars[2] = -2.0;

	double []startPars = new double[4];
	startPars[0] = 25.0;
	startPars[1] = 3.0;
	startPars[2] = -2.8;
	
	GaussianDistributionFit fit0 = new GaussianDistributionFit();
	double []y = fit0.evaluateFunction(x, pars);
	double []ystart = fit0.evaluateFunction(x, startPars);
	GaussianDistributionFit fit = 
	    new GaussianDistributionFit(x,y, startPars);
		
	fit.fit();


	fit.evaluateFunction();//function stores it as a member of the obj
	double [] modelFunction = fit.getModelFunction();

	XYPlotFrame plot = new XYPlotFrame("Gaussian fit", null);

	float [] outx = new float[x.length];
	float [] orgy = new float[x.length];
	float [] fity = new float[x.length];
	float [] startyfloat = new float[x.length];

	for(int i = 0; i < x.length; i++)
	{
	    outx[i] = (float)x[i];
	    orgy[i] = (float)y[i];
	    fity[i] = (float)modelFunction[i];
	    startyfloat[i] = (float)ystart[i];
	}

	Curve start = new Curve(outx, startyfloat, Color.red);
	Curve org = new Curve(outx, orgy, Color.black);

	Curve fitted = new Curve(outx, fity, Color.blue);

	plot.addCurve(start, true);
	plot.addCurve(org, true);
	plot.addCurve(fitted, true);
	
    }

    //data members

    private double [] m_x; //x values
    private double [] m_y; //y values
    private double [] m_modelFunction;//model function values for the current parameters
    private double [] m_modelParameters;//parametrs initially set
    //and then changed to the best available
    private double [][] m_A;//matrix for the calculation of the next fit
    private double [] m_b;//and constants vector
    private double m_lambda;//controls the behaviour of the calculated updates
    private double m_dc;//criterion for the minimum of chi sq. definition
    private double m_nhu;//factor by which lambda is scaled
    private GAUSSJ m_gaussj = new GAUSSJ();//do inversion 
};
