/*
 * Loops over row-major Matrix2 data and plain arrays that make up one reflection step of a
 * QR-style factorization. They scale a vector range by a divisor, find its largest magnitude and
 * take its norm with the sign of its first element. They then apply I - gamma·v·vᵀ to a block of
 * the matrix from the right or the left.
 */
package unnamed;

public abstract class HouseholderMath {
    /**
     * Divides values[start..end) in place and returns their 2-norm, carrying the sign of
     * values[start]. For example, [3, 4] gives 5 and [-3, 4] gives -5. values[start] is read even
     * for an empty range, so start must be a valid index.
     */
    public static double normalizeRange(int start, int end, double[] values, double divisor) {
        double sumSquares = 0.0d;
        for (int i = start; i < end; i++) {
            values[i] = values[i] / divisor;
            sumSquares += values[i] * values[i];
        }
        double sqrt = Math.sqrt(sumSquares);
        return values[start] < 0.0d ? -sqrt : sqrt;
    }

    /**
     * Same as normalizeRange, with every index shifted by offset.
     */
    public static double normalizeRangeAt(int start, int end, double[] values, int offset, double divisor) {
        double sumSquares = 0.0d;
        for (int i = start; i < end; i++) {
            values[i + offset] = values[i + offset] / divisor;
            sumSquares += values[i + offset] * values[i + offset];
        }
        double sqrt = Math.sqrt(sumSquares);
        return values[offset + start] < 0.0d ? -sqrt : sqrt;
    }

    public static void divideRange(int i, int end, double[] values, double divisor) {
        while (i < end) {
            values[i] = values[i] / divisor;
            i++;
        }
    }

    /**
     * Each scaled value is also copied into target, starting at i*stride + offset and stepping by
     * stride. With stride equal to a row-major column count, this fills one column.
     */
    public static void divideIntoStrided(int i, int end, int stride, double[] values, double[] target, int offset, double divisor) {
        int index = (i * stride) + offset;
        while (i < end) {
            values[i] = values[i] / divisor;
            target[index] = values[i];
            i++;
            index += stride;
        }
    }

    /**
     * Here target is indexed without the offset, while values uses it.
     */
    public static void divideCopyOffset(int i, int end, double[] target, double[] values, int offset, double divisor) {
        while (i < end) {
            values[i + offset] = values[i + offset] / divisor;
            target[i] = values[i + offset];
            i++;
        }
    }

    /**
     * Returns the largest absolute value among length entries starting at i. It returns -1 when
     * length is 0 or less, so an empty range stands out.
     */
    public static double maxAbs(double[] values, int i, int length) {
        double max = -1.0d;
        int end = length + i;
        while (i < end) {
            double abs = values[i];
            if (abs < 0.0d) {
                abs = -abs;
            }
            if (abs > max) {
                max = abs;
            }
            i++;
        }
        return max;
    }

    /**
     * For each row from rowStart to the last row, takes the dot product s of row[colStart..colEnd)
     * and vector[colStart..colEnd). It then adds -gamma·s·vector to that row segment, so A becomes
     * A(I - gamma·v·vᵀ) on those columns.
     */
    public static void applyRankOneUpdate(Matrix2 matrix2, double[] vector, double gamma, int rowStart, int colStart, int colEnd) {
        for (int row = rowStart; row < matrix2.rows; row++) {
            int index = (matrix2.cols * row) + colStart;
            double sum = 0.0d;
            int readIndex = index;
            for (int col = colStart; col < colEnd; col++) {
                sum += matrix2.data[readIndex] * vector[col];
                readIndex++;
            }
            sum *= -gamma;
            for (int col = colStart; col < colEnd; col++) {
                double[] data = matrix2.data;
                data[index] = data[index] + (vector[col] * sum);
                index++;
            }
        }
    }

    /**
     * Applies (I - gamma·v·vᵀ) from the left to rows rowStart..rowEnd-1 and columns colStart
     * onward. temp, which needs at least cols entries, first holds vᵀA for those columns. It is
     * then scaled by gamma and subtracted as an outer product.
     */
    public static void applyRankOneUpdateTransposed(Matrix2 matrix2, double[] vector, double gamma, int colStart, int rowStart, int rowEnd, double[] temp) {
        int index;
        int col = colStart;
        while (col < matrix2.cols) {
            // Seeding temp from row rowStart avoids a separate pass to zero it.
            temp[col] = matrix2.data[(matrix2.cols * rowStart) + col] * vector[rowStart];
            col++;
        }
        for (int row = rowStart + 1; row < rowEnd; row++) {
            index = (matrix2.cols * row) + colStart;
            double factor = vector[row];
            int j = colStart;
            while (j < matrix2.cols) {
                temp[j] = temp[j] + (matrix2.data[index] * factor);
                j++;
                index++;
            }
        }
        for (index = colStart; index < matrix2.cols; index++) {
            temp[index] = temp[index] * gamma;
        }
        for (index = rowStart; index < rowEnd; index++) {
            double factor = vector[index];
            int dataIndex = (matrix2.cols * index) + colStart;
            int j = colStart;
            while (j < matrix2.cols) {
                double[] data = matrix2.data;
                data[dataIndex] = data[dataIndex] - (temp[j] * factor);
                j++;
                dataIndex++;
            }
        }
    }
}
