/*
 * Solves a dense n-by-n linear system in place. eliminate reduces matrix and rhs to unit
 * upper-triangular form with row pivoting, then solve back-substitutes into solution. The return
 * value reports whether the system was judged solvable; solution is filled either way.
 */
package unnamed;

public class GaussSolver {
	public boolean solve(double[][] matrix, double[] rhs, double[] solution, int n) {
		boolean solvable = eliminate(matrix, rhs, n);
		// back substitution on the upper triangular system
		for (int row = n - 1; row >= 0; row--) {
			double sum = 0.0d;
			for (int col = row + 1; col < n; col++) {
				sum += solution[col] * matrix[row][col];
			}
			// After elimination every non-degenerate diagonal entry is 1, so this division
			// normally leaves the value unchanged.
			solution[row] = (rhs[row] - sum) / matrix[row][row];
		}
		return solvable;
	}

	// Gaussian elimination with partial pivoting; false if the matrix is singular
	public final boolean eliminate(double[][] matrix, double[] rhs, int n) {
		int pivot = 0;
		boolean singular = false;
		while (pivot < n) {
			double abs = Math.abs(matrix[pivot][pivot]);
			int next = pivot + 1;
			int maxRow = pivot;
			for (int row = next; row < n; row++) {
				// Picks the row with the largest magnitude in this column to limit rounding error;
				// for example, column values 1, -5 and 3 choose the -5 row.
				if (Math.abs(matrix[row][pivot]) > abs) {
					abs = Math.abs(matrix[row][pivot]);
					maxRow = row;
				}
			}
			for (int col = pivot; col < n; col++) {
				double tmp = matrix[pivot][col];
				matrix[pivot][col] = matrix[maxRow][col];
				matrix[maxRow][col] = tmp;
			}
			double tmpRhs = rhs[pivot];
			rhs[pivot] = rhs[maxRow];
			rhs[maxRow] = tmpRhs;
			double diagonal = matrix[pivot][pivot];
			// A pivot below 1e-12 marks the system singular, but the division below still runs and
			// may yield Infinity or NaN, which the final diagonal scan also rejects.
			if (Math.abs(diagonal) < 1.0E-12d) {
				singular = true;
			}
			for (int col = pivot; col < n; col++) {
				int pivotRow = pivot;
				matrix[pivotRow][col] = matrix[pivotRow][col] / diagonal;
			}
			rhs[pivot] = rhs[pivot] / diagonal;
			for (int row = next; row < n; row++) {
				double factor = matrix[row][pivot];
				for (int col = pivot; col < n; col++) {
					matrix[row][col] = matrix[row][col] - (matrix[pivot][col] * factor);
				}
				rhs[row] = rhs[row] - (rhs[pivot] * factor);
			}
			pivot = next;
		}
		for (int k = 0; k < n; k++) {
			if (Double.isNaN(matrix[k][k]) || Math.abs(matrix[k][k]) < 1.0E-12d) {
				return false;
			}
		}
		return !singular;
	}
}
