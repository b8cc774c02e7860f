package mbsq.quarito.signalprocessing;

import java.text.DecimalFormat;

/* 
   Numerical recipes in C 
   implementation
   of Gauss-Jordan Elimination
   method   
 */


public class GAUSSJ
{
    /**
     * Default constructor creates empty object (no memory is pre-allocated for
     * the matrix)
     */
    public GAUSSJ()
    {
    }  
    /**
     * Constructor allocates the space for the (square)
     * matrix 
     */
    public GAUSSJ(int sq_matrix_dimension)
    {
	// Matrix is stored row-major with 1-based indices: element (i,j) sits at (i-1)*n + j-1, so for
	// n=4 element (2,3) is index 6.
	m_sq_mat_dim = sq_matrix_dimension;
	//matrix is stored as a one-dimensional double array
	//so it is allocated with that in mind
    m_sqDataMatrix = new double[m_sq_mat_dim * m_sq_mat_dim];
    }
    /**
     * calculates inverse of the matrix using 
     * Gauss-Jordan Elimination with full pivoting. (Numerical Recipes)
     */
    public double[] gaussj()
    {
	// Matrix is printed before and after inversion so both can be compared on the console.
	displayMatrix();
	// A zero dimension gives an empty array; inversion is skipped and the empty array is returned
	// as is.
	if(m_sqDataMatrix.length != 0)
	{
	    gaussj(m_sqDataMatrix, m_sq_mat_dim);
	}
	displayMatrix();
	return m_sqDataMatrix;
    }

    /**
     * Displays the current content of the instance matrix 
     */
    public void displayMatrix()
    {
	for(int i = 1; i <= m_sq_mat_dim; i++)
	{
	    String out = new String("| ");
	    for(int j = 1; j <= m_sq_mat_dim; j++)
	    {
	
		out = out + "\t" + m_dm.format(pop_2d_matrix_element(i, j));
		
	    }
	    out = out + "\t |";
	    System.out.println(out);
	    out ="";
	}
	System.out.println( "");
    }

    /**
     * Gauss-Jordan inversion algorithm with full pivoting from 
     * Numerical Recipes. a is the input square matrix of dimension n,
     * which is replaced by its inverse on output.
     * the only major difference is that vectors and matrix start from 1
     * NOTE, the matrix here is passed and returned in 1-dimensional array
     * which is interpreted as 2-d array (or matrix). 
     * NOTE : function can throw an exception - check it ! (thrown if singular matrix
     * is given as argument)
     */

    public void gaussj(double []a, int n) throws ArithmeticException
    {
   
     
        int [] indxc,indxr,ipiv; 
        int i,icol = 0,irow = 0,j,k,l,ll; 
        double big,dum,pivinv; 
	
        indxc=new int[n+1]; 
	if(indxc==null)
        {
        	System.out.println(" Memory requested to store indxc[] in gaussj not available\n");
        }
        indxr=new int[n+1]; 
	if(indxr==null)
	{
	    System.out.println("Memory requested to store indxr[] in gaussj not available\n ");
	
	}
        ipiv=new int[n+1]; 
	if(ipiv==null)
	{
	
	   System.out.println(" Memory requested to store ipiv[] in gaussj not available\n");

	}
        // Indices start at 1, so the work arrays are n+1 long and slot 0 is never used. ipiv[j]
        // counts how often column j has been chosen as pivot.
        for (j=1;j<=n;j++) ipiv[j]=0; 
        // One pivot is fixed per pass, so n passes invert the whole matrix.
        for (i=1;i<=n;i++) { 
            big=0.0; 
            for (j=1;j<=n;j++) {
                if (ipiv[j] != 1) { 
                    for (k=1;k<=n;k++) { 
                        if (ipiv[k] == 0) { 
                                // Full pivoting: the largest absolute value among rows and columns
                                // not yet pivoted is chosen. With >= even an all-zero remainder
                                // sets irow/icol, and the zero pivot is then caught below.
                                if (Math.abs(pop_2d_matrix_element(a, j,k, n)) >= big) { 
                                    big=Math.abs(pop_2d_matrix_element(a,j,k, n)); 
                                    irow=j; 
                                    icol=k; 
                                } 
                            } 
			else if (ipiv[k] > 1) throw new ArithmeticException("pause 1 in GAUSSJ - Singular matrix \n"); 
  
                    } 
                } 
            } 
            // A column picked a second time pushes ipiv above 1, which the search reports as
            // singular on the next pass.
            ++(ipiv[icol]); 
            // Rows are swapped so the pivot lands on the diagonal at (icol,icol); the swap is kept
            // in indxr/indxc and undone as a column swap at the end.
            if (irow != icol) { 
                for (l=1;l<=n;l++) { 
		    
		    dum=pop_2d_matrix_element(a,irow, l, n); 
 		    
		    push_2d_matrix_element(a, irow, l, n, pop_2d_matrix_element(a, icol,l,n)); 
		    push_2d_matrix_element(a, icol, l, n, dum); 
		 
                }
            } 
            indxr[i]=irow; 
            indxc[i]=icol; 
            // Only an exact zero pivot is rejected; very small pivots pass.
            if ( pop_2d_matrix_element(a, icol, icol, n)    == 0.0)throw 
		    new ArithmeticException("pause 2 in GAUSSJ - Singular matrix \n"); 
            pivinv=1.0/pop_2d_matrix_element(a, icol ,icol, n); 
  
            // Setting the pivot to 1 before scaling the row leaves pivinv in that slot, which
            // builds the inverse in place.
            push_2d_matrix_element(a, icol, icol, n, 1.0);
            // Direct index equal to element (icol,l) in the row-major layout.
            for (l=1;l<=n;l++)   a[( (icol - 1) * n + l) - 1] *= pivinv; 
            for (ll=1;ll<=n;ll++) 
                if (ll != icol) { 
		    dum=pop_2d_matrix_element(a, ll, icol, n); 
		    // Same trick: zeroing the entry first leaves -dum*pivinv there after the subtraction.
		    push_2d_matrix_element(a, ll, icol, n, 0.0); 
                    for (l=1;l<=n;l++)  push_2d_matrix_element(a, ll, l, n				  , 
			     pop_2d_matrix_element(a, ll, l, n) -   pop_2d_matrix_element(a, icol, l,n)*dum); 
                } 
        } 
        // Interchanges are undone in reverse order, as column swaps of the result.
        for (l=n;l>=1;l--) { 
            if (indxr[l] != indxc[l]) 
                for (k=1;k<=n;k++) { 
                    dum= pop_2d_matrix_element(a, k, indxr[l], n);
                    push_2d_matrix_element(a, k, indxr[l], n,  pop_2d_matrix_element(a, k, indxc[l], n)); 
                    push_2d_matrix_element(a, k, indxc[l], n,  dum);
                } 
        } 
        indxc=null; 
        indxr=null; 
        ipiv=null; 
    } 

    /**
     * Indices above dim are not written; only a console message is printed.
     */
    private void push_2d_matrix_element(double []d, int i, int j, int dim, double value)
    {

	if(i <= dim && j <= dim)
		d[ (i - 1) * dim + j -1] = value;
	else { 
	    System.out.println("fatal memory implementation error : \n");
	    System.out.println("trying to push 2d matrix matrix_element outside allocated memory area \n");
	}
    }
    public void push_2d_matrix_element(int i, int j, double value)
    {

	if(i <= m_sq_mat_dim && j <= m_sq_mat_dim)
		m_sqDataMatrix[ (i - 1) * m_sq_mat_dim + j -1] = value;
	else { 
	    System.out.println("fatal memory implementation error : \n");
	    System.out.println("trying to push 2d matrix matrix_element outside allocated memory area \n");
	}
    }
    /**
     * Indices above dim read as 0.0 with a console message.
     */
    private double  pop_2d_matrix_element(double [] d, int i, int j, int dim)
    {
	double ret_val = 0.0;
	if(i <= dim && j <= dim)
	    ret_val =  d[ (i - 1) * dim + j -1];
	else
	{
	    System.out.println("fatal memory implementation error : \n");
	    System.out.println("trying to pop 2d matrix matrix_element outside allocated memory area \n");
	}
	return ret_val;
    }
    public  double  pop_2d_matrix_element(int i, int j)
    {
	double ret_val = 0.0;
	if(i <= m_sq_mat_dim && j <= m_sq_mat_dim)
	    ret_val =  m_sqDataMatrix[ (i - 1) * m_sq_mat_dim + j -1];
	else
	{
	    System.out.println("fatal memory implementation error : \n");
	    System.out.println("trying to pop 2d matrix matrix_element outside allocated memory area \n");
	}
	return ret_val;
    }

    /**
     * Upper-triangular matrix of ones; its inverse has 1 on the diagonal and -1 just right of it,
     * so the printed result is easy to check.
     */
    public void test()
    {
	//test function ......
	GAUSSJ gj = new GAUSSJ(4);
	gj.push_2d_matrix_element(1, 1, 1.0);
	gj.push_2d_matrix_element(1, 2, 1.0);
	gj.push_2d_matrix_element(1, 3, 1.0);
	gj.push_2d_matrix_element(1, 4, 1.0);

	gj.push_2d_matrix_element(2, 1, 0.0);
	gj.push_2d_matrix_element(2, 2, 1.0);
	gj.push_2d_matrix_element(2, 3, 1.0);
	gj.push_2d_matrix_element(2, 4, 1.0);

	gj.push_2d_matrix_element(3, 1, 0.0);
	gj.push_2d_matrix_element(3, 2, 0.0);
	gj.push_2d_matrix_element(3, 3, 1.0);
	gj.push_2d_matrix_element(3, 4, 1.0);

	gj.push_2d_matrix_element(4, 1, 0.0);
	gj.push_2d_matrix_element(4, 2, 0.0);
	gj.push_2d_matrix_element(4, 3, 0.0);
	gj.push_2d_matrix_element(4, 4, 1.0);
	
	
	gj.gaussj();

    }
    private int m_sq_mat_dim;
    private double  []m_sqDataMatrix = new double[0];
    private DecimalFormat m_dm = new DecimalFormat("0.###E0");
}
