/*
 * Solves for X from B using a column-pivoted QR decomposition held by `llt`. For each column of B,
 * the values are copied into `w`, reflected by the stored Householder vectors, back-substituted
 * against the upper triangle `r11`, and zero-padded beyond the rank. The result is then written
 * into X in pivot order. The inherited sizes, rank, `r11`, `y` and `norm2Solution` must describe
 * the same decomposition before `solveInto` runs.
 */
package unnamed;

/**
 * Solves a system of linear equation after {@link QrPivotDecomposition} has decomposed it
 *
 */
public class BlockSolver extends QrpSolverBase {
		
	public Matrix2 w ;
	public QrPivotDecomposition llt ;
	public BlockSolver(QrPivotDecomposition llt, boolean transposeB) {
		super(llt, transposeB) ;
		w =new Matrix2(1,1);
		this.llt = llt ;
	}
	@Override
    public boolean isReady() {
        return llt.inputModified();
    }

    @Override
    public void solve(MatrixBase b, MatrixBase x) {
        solveInto((Matrix2)b, (Matrix2)x);
    }

    @Override
    public boolean isTransposed() {
        return false;
    }

	
	  public void solveInto( Matrix2 B, Matrix2 X) {
		  		  
	    	// X needs one row per unknown, and B needs one row per equation with X's column count.
	    	// For example, a 5x3 system with 2 right-hand sides needs B 5x2 and X 3x2.
	    	if( X.numRows != this.numCols ) throw new IllegalArgumentException("Unexpected dimensions for X");
	    	if( B.numRows != this.numRows || B.numCols != X.numCols )
	    		throw new IllegalArgumentException("Unexpected dimensions for B");
	    	
	    	int rows = this.numRows;
            int cols = B.numCols;


            int[] piv = llt.getColPivots();
            double[][] lu = llt.getQR();
            double[] u = llt.getGammas();

            for( int i = 0; i < cols; i++ ) {
            	w.reshape(this.numRows, 1);
                // copy the current column of B
            	y.reshape(this.numRows, 1);
                for( int j = 0; j < rows; j++ ) {
                	w.data[j] = B.get(j, i) ;                	
                }

                // apply the Householder reflections
                for( int j = 0; j < this.rank; j++ ) {
                	
                    double[] colQ = lu[j];
                    

                    // The diagonal slot holds an R entry. It is set to 1 so the column works as a
                    // Householder vector with a leading one, and it is put back afterwards so the
                    // decomposition is unchanged for the next column of B.
                    double vv = colQ[j];
                    colQ[j] = 1;
                    HouseholderMath.applyRankOneUpdateTransposed(w, colQ, u[j], 0,j, rows, y.data);

                    colQ[j] = vv;
                }

                // Solve for an answer using the R matrix
                BackSubstitution.solveUpper(r11.data,w.data,this.rank);

                // save the results
                w.resize(this.numCols, 1, true);
               
                // Unknowns past the rank are set to zero, which gives a basic solution. When
                // `norm2Solution` is set and the system is rank-deficient, `upgradeSolution`
                // reworks it.
                for( int j = this.rank; j < this.numCols; j++ ) {
                	w.data[j]=0;
                }
                if (norm2Solution && this.rank<this.numCols) upgradeSolution(w) ;
                	
               
                // Entry j belongs to the original column `piv[j]`, so writing to that row undoes
                // the column pivoting.
                for( int j = 0; j < this.numCols; j++ ) {
                	X.set(piv[j],i, w.data[j]) ;
                }
                
            }
	    }
}
