/* Stand-in for the EJML dense row-major matrix (renamed): numRows x numCols doubles in data. */
package unnamed;

public class Matrix2 {

	public int numRows;
	public int numCols;
	public double[] data;
	/** The same shape under the names some callers use. */
	public int rows;
	public int cols;

	public Matrix2(int numRows, int numCols) {
		this.numRows = numRows;
		this.numCols = numCols;
		this.data = new double[numRows * numCols];
		this.rows = numRows;
		this.cols = numCols;
	}

	public double get(int row, int col) {
		return data[row * numCols + col];
	}

	public void set(int row, int col, double value) {
		data[row * numCols + col] = value;
	}

	/** Changes the shape; the array grows when too small (its values are then lost). */
	public void reshape(int numRows, int numCols) {
		resize(numRows, numCols, false);
	}

	public void resize(int numRows, int numCols, boolean keepValues) {
		int n = numRows * numCols;
		if (n > data.length) {
			double[] d = new double[n];
			if (keepValues) System.arraycopy(data, 0, d, 0, data.length);
			data = d;
		}
		this.numRows = numRows;
		this.numCols = numCols;
		this.rows = numRows;
		this.cols = numCols;
	}
}
