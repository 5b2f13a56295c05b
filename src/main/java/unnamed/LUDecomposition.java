/*
 * Factorizes a DenseMatrix one column at a time: it copies the column, applies the earlier
 * eliminations to it, swaps in the row with the largest remaining entry and scales the entries
 * below the diagonal. The result is a unit-lower L below the diagonal and U on and above it, both
 * in dataLU. Row swaps are recorded in the inherited indices, pivots and pivsign.
 */
package unnamed;

/**
 * LU decomposition with partial pivoting, computed in place on row-major data.
 */
public class LUDecomposition extends LUDecompositionBase {

    @Override
    public boolean decompose(Matrix mat) {
        // Only DenseMatrix is accepted; any other Matrix makes this cast throw ClassCastException.
        return factorize((DenseMatrix) mat);
    }

    public boolean factorize(DenseMatrix mat) {

        // Runs first because the loops below read dataLU, column, indices and the row and column
        // counts from this object.
        prepare(mat);

        int ipiv = 0;
        double[] ludata = this.dataLU;
        double[] LUcolj = this.column;


        for (int j = 0; j < this.numCols; j++) {

            // Make a copy of the j-th column to localize references.
            for (int i = 0; i < this.numRows; i++) {
                LUcolj[i] = ludata[this.numCols * i + j];
            }

            // Apply previous transformations.
            for (int i = 0; i < this.numRows; i++) {
                int Ci = this.numCols * i;

                // Rows above the diagonal (i < j) sum over k < i and become U entries; rows on or
                // below it sum over k < j and hold undivided L values. Example: j=2, i=1 subtracts
                // only L[1][0]*col[0].
                int kmax = Math.min(i, j);
                double s = 0;

                for (int k = 0; k < kmax; k++)
                    s += ludata[Ci + k] * LUcolj[k];

                // Writing into the column copy as well lets later rows of this column use the
                // updated value.
                ludata[Ci + j] = LUcolj[i] -= s;
            }

            // Find pivot.
            int p = j;
            // The search covers only rows at or below the diagonal; strict > keeps the earliest
            // row on ties.
            for (int i = j + 1; i < this.numRows; i++) {
                if (Math.abs(LUcolj[i]) > Math.abs(LUcolj[p])) {
                    p = i;
                }
            }

            // Exchange if necessary.
            if (p != j) {
                // Whole rows are swapped, including the L multipliers already stored; kend is one
                // past the end of row p.
                int kend = p * this.numCols + this.numCols;

                for (int k = p * this.numCols, k1 = j * this.numCols; k < kend; k++, k1++) {
                    double t = ludata[k];
                    ludata[k] = ludata[k1];
                    ludata[k1] = t;
                }

                // indices follows the row permutation, so indices[j] names the original row now at
                // position j.
                ipiv = this.indices[p];
                this.indices[p] = this.indices[j];
                this.indices[j] = ipiv;

                // Each swap flips the sign of the permutation.
                this.pivsign = -this.pivsign;
            }

            // Stores the row exchanged with j at step j, which is j itself when no swap occurred.
            pivots[j] = p;

            // Compute multipliers.
            if (j < this.numRows && ludata[j * this.numCols + j] != 0.0) {
                // This runs only when j is a valid row and the pivot is nonzero, so a zero pivot
                // leaves its column unscaled instead of dividing by zero.
                for (int i = j + 1; i < this.numRows; i++) {
                    ludata[i * this.numCols + j] /= ludata[j * this.numCols + j];
                }
            }
        }

        // True is returned in every case, even after a zero pivot.
        return true;
    }

}
