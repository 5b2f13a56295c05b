/*
 * Scores a QR module matrix with four separate penalties: runs of equal modules, 2x2 equal blocks,
 * 1:1:3:1:1 finder-like patterns with a light margin, and dark/light imbalance. Every penalty
 * method reads matrix.getArray() as [row][column], and the pattern checks treat 1 as dark and any
 * other value as light. isMaskConditionMet evaluates the mask formulas independently of the
 * scoring.
 */
package unnamed;

public abstract class QrMaskScorer {

    /**
     * @param matrix QR code to score
     * @return penalty for runs of five or more equal modules in rows and columns
     */
    public static int penaltyScore(QrMatrix matrix) {
        return penaltyRuns(matrix, true) + penaltyRuns(matrix, false);
    }

    public static int penaltyRuns(QrMatrix matrix, boolean rowMajor) {
        int length1 = rowMajor ? matrix.getHeight() : matrix.getWidth();
        int length2 = rowMajor ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        int penalty = 0;
        for (int i = 0; i < length1; i++) {
            // With last at -1, a first module of 0 or 1 opens a new run of length 1.
            byte last = -1;
            int runLength = 0;
            for (int j = 0; j < length2; j++) {
                byte cur = rowMajor ? array[i][j] : array[j][i];
                if (cur == last) {
                    runLength++;
                } else {
                    if (runLength >= 5) {
                        // A run of n ≥ 5 costs 3 + (n - 5), so 5 costs 3 and 7 costs 5.
                        penalty += 3 + (runLength - 5);
                    }
                    runLength = 1;
                    last = cur;
                }
            }
            // A run that reaches the end of the line is never closed by a differing module, so it
            // is scored here.
            if (runLength >= 5) {
                penalty += 3 + (runLength - 5);
            }
        }
        return penalty;
    }

    public static boolean isWhiteRun(byte[] array, int from, int to) {
        // Checks [from, to) for dark modules. A range starting before 0 or ending past the array
        // counts as not white, and an empty range counts as white.
        if ((from >= 0) && array.length >= to) {
            for (int begin = from; begin < to; begin++) {
                if (array[begin] == 1) return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isWhiteColumnRun(byte[][] array, int col, int from, int to) {
        // Same check down column col, bounded by the row count.
        if ((from >= 0) && array.length >= to) {
            for (int begin = from; begin < to; begin++) {
                if (array[begin][col] == 1) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * @param matrix QR code to compute score for
     * @return penalty for 2x2 blocks of equal modules
     */
    public static int penaltyBlocks(QrMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = (matrix.getWidth());
        int height = (matrix.getHeight());
        int penalty = 0;
        // Every overlapping 2x2 window is counted, so a uniform 3x3 area gives 4 blocks, which
        // scores 12.
        for (int i = 0; i < height - 1; i++) {
            byte[] arrayRowi = array[i];
            for (int j = 0; j < width - 1; j++) {
                byte value = arrayRowi[j];
                if (value == arrayRowi[j + 1] && value == array[i + 1][j] && value == array[i + 1][j + 1]) {
                    penalty++;
                }
            }
        }
        return penalty * 3;
    }

    public static int penaltyFinderPatterns(QrMatrix matrix) {
        int res = 0;
        byte[][] array = matrix.getArray();
        int width = (matrix.getWidth());
        int height = (matrix.getHeight());
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {

                byte[] arrayRowi = array[i];
                // Matches dark-light-dark-dark-dark-light-dark starting at j and then needs four
                // light modules just before or just after it; near the left edge j - 4 is
                // negative, so only the trailing margin can qualify.
                if (j + 6 < width &&
                        arrayRowi[j] == 1 &&
                        arrayRowi[j + 1] == 0 &&
                        arrayRowi[j + 2] == 1 &&
                        arrayRowi[j + 3] == 1 &&
                        arrayRowi[j + 4] == 1 &&
                        arrayRowi[j + 5] == 0 &&
                        arrayRowi[j + 6] == 1 &&
                        (isWhiteRun(arrayRowi, j - 4, j) || isWhiteRun(arrayRowi, j + 7, j + 11))) {
                    res++;
                }
                // Same test vertically; each matching row or column occurrence adds 40 at the end.
                if (i + 6 < height &&
                        array[i][j] == 1 &&
                        array[i + 1][j] == 0 &&
                        array[i + 2][j] == 1 &&
                        array[i + 3][j] == 1 &&
                        array[i + 4][j] == 1 &&
                        array[i + 5][j] == 0 &&
                        array[i + 6][j] == 1 &&
                        (isWhiteColumnRun(array, j, i - 4, i) || isWhiteColumnRun(array, j, i + 7, i + 11))) {
                    res++;
                }
            }
        }
        return res * 40;
    }

    public static int penaltyBalance(QrMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = (matrix.getWidth());
        int height = (matrix.getHeight());
        int count = 0;
        for (int i = 0; i < height; i++) {
            byte[] arrayRowi = array[i];

            for (int j = 0; j < width; j++) {
                if (arrayRowi[j] == 1) {
                    count++;
                }
            }
        }
        int total = matrix.getHeight() * matrix.getWidth();
        // Integer arithmetic: 441 modules with 250 dark gives |500 - 441| = 59, then 590 / 441 =
        // 1, times 10 = 10; a matrix with no modules divides by zero.
        return Math.abs(count * 2 - total) * 10 / total * 10;
    }


    /**
     * Evaluates mask formula maskPattern at (x, y) and returns true when the formula gives 0; for
     * example, pattern 2 at x = 3 gives 3 % 3 = 0, so true.
     */
    public static boolean isMaskConditionMet(int maskPattern, int x, int y) {

        final int result;
        switch (maskPattern) {
            case 0:
                result = (y + x) & 0x1;
                break;
            case 1:
                result = (y) & 0x1;
                break;
            case 2:
                result = (x) % 3;
                break;
            case 3:
                result = (y + x) % 3;
                break;
            case 4:
                result = ((y / 2) + (x / 3)) & 0x1;
                break;
            case 5: {
                int temp = y * x;
                // The sum is 0 only when the product is both even and divisible by 3.
                result = (temp & 0x1) + (temp % 3);
            }
            break;
            case 6: {
                int temp = y * x;
                result = ((temp & 0x1) + (temp % 3)) & 0x1;
            }
            break;
            case 7:
                result = (((y * x) % 3) + ((y + x) & 0x1)) & 0x1;
                break;
            default:
                // Only patterns 0 to 7 exist; any other value throws.
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
        return result == 0;
    }

}
