/*
 * Element-wise logic, arithmetic and summary statistics over boolean and double arrays, plus
 * copying and CSV export of 2D arrays whose first index selects a column. Most operations write
 * into an output array supplied by the caller instead of allocating one. They loop over the first
 * input's length and read each index before writing it, so the output may be one of the inputs.
 * Only the mean and the standard deviation skip NaN values.
 */
package Commons;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class ArrayCalc {

    /**
     * An empty array returns true, since no element is false.
     */
    public static boolean areAllTrue(boolean[] array) {
        for (boolean b : array) if (!b) return false;
        return true;
    }

    /**
     * wraps logical 'not'
     */
    public static void notArray(boolean[] from, boolean[] to) {
        for (int i = 0; i < from.length; i++) {
            to[i] = !from[i];
        }
    }

    /**
     * wraps logical 'and'
     */
    public static void andArrays(boolean[] from1, boolean[] from2, boolean[] to) {
        // The loop runs over from1's length, so from2 and to must be at least that long. to may be
        // from1 or from2, as ArrayIndexing does when it combines masks in place.
        for (int i = 0; i < from1.length; i++) {
            to[i] = from1[i] && from2[i];
        }
    }

    /**
     * wraps logical 'or'
     */
    public static void orArrays(boolean[] from1, boolean[] from2, boolean[] to) {
        for (int i = 0; i < from1.length; i++) {
            to[i] = from1[i] || from2[i];
        }
    }

    /**
     * wraps add
     */
    public static void addArrays(double[] from1, double[] from2, double[] to) {
        for (int i = 0; i < from1.length; i++) {
            to[i] = from1[i] + from2[i];
        }
    }

    public static void addToArray(double[] from1, double from2, double[] to) {
        for (int i = 0; i < from1.length; i++) {
            to[i] = from1[i] + from2;
        }
    }

    /**
     * wraps subtract
     */
    public static void subArrays(double[] from1, double[] from2, double[] to) {
        for (int i = 0; i < from1.length; i++) {
            to[i] = from1[i] - from2[i];
        }
    }
    public static void subFromArray(double[] from1, double from2, double[] to) {
        for (int i = 0; i < from1.length; i++) {
            to[i] = from1[i] - from2;
        }
    }

    /**
     * wraps multiplication
     */
    public static void multArrays(double[] from1, double[] from2, double[] to) {
        for (int i = 0; i < from1.length; i++) {
            to[i] = from1[i] * from2[i];
        }
    }

    /**
     * wraps division
     */
    public static void divArrays(double[] from1, double[] from2, double[] to) {
        for (int i = 0; i < from1.length; i++) {
            // A zero divisor yields NaN instead of an infinity, so 1/0 gives NaN, which
            // getMeanValue and getSDValue then skip.
            if (from2[i] != 0) to[i] = from1[i] / from2[i];
            else to[i]=Double.NaN;
        }
    }

    public static void avgArray(double[] from1, double[] from2, double[] to) {
        for (int i = 0; i < from1.length; i++) {
            to[i] = 0.5 * (from1[i] + from2[i]);
        }
    }

    public static void sqrtArray(double[] from, double[] to) {
        for (int i = 0; i < from.length; i++) {
            to[i] = Math.sqrt(from[i]);
        }
    }

    public static void linEqArray(double[] fromA,double[] fromX,double[] fromB,double[] to) {
        for (int i=0;i<fromA.length;i++)
            to[i]=fromA[i]*fromX[i]+fromB[i];
    }

    /**
     * Copies every column of from into the same column of to, each at the source column's full
     * length, so to's columns must be at least that long.
     */
    public static void copy2DArray(double[][] from, double[][] to) {
        ArrayCalc.copy2DArrayByColumn(from, 0, from.length, to, 0);
    }

    public static void copy2DArrayByColumn(double[][] from, int fromStartColIdx, int fromEndColIdx,
                                           double[][] to, int toStartColIdx) {
        // Columns from fromStartColIdx up to but excluding fromEndColIdx go to consecutive columns
        // of to, starting at toStartColIdx.
        for (int i = 0; i < fromEndColIdx - fromStartColIdx; i++)
            System.arraycopy(from[i + fromStartColIdx], 0, to[i + toStartColIdx], 0, from[i + fromStartColIdx].length);
    }

    public static void copy2DArrayByRow(double[][] from, int fromStartRowIdx, int fromEndRowIdx,
                                        double[][] to, int toStartRowIdx) {
            // For every column of from, copies the elements from fromStartRowIdx up to but
            // excluding fromEndRowIdx into to, starting at toStartRowIdx.
            for (int i = 0; i < from.length; i++)
                System.arraycopy(from[i], fromStartRowIdx, to[i], toStartRowIdx,fromEndRowIdx-fromStartRowIdx);
    }

    public static void copyArray(double[] from, double[] to) {
        System.arraycopy(from, 0, to, 0, from.length);
    }

    public static void saveArrayToCSV(String filename, double[][] array) throws IOException {
        StringBuilder builder=new StringBuilder();
        // Writes the data transposed, one output line per row index j across all columns, with the
        // line count taken from the first column. Each value gets a trailing space and columns are
        // joined by ", ", so columns {1,2} and {3,4} give the lines "1.0 , 3.0 " and "2.0 , 4.0 ".
        for (int j=0;j<array[0].length;j++) {
            for (int i=0;i<array.length;i++) {
                builder.append(array[i][j]).append(" ");
                if (i<array.length-1) builder.append(", ");
            }
            builder.append("\n");
        }
        // The file is overwritten. Try-with-resources closes the writer even when the write fails,
        // and the IOException goes to the caller.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
            writer.write(builder.toString());
        }
    }

    public static void minArray(double[] from1, double[] from2, double[] to) {
        for (int i = 0; i < from1.length; i++) {
            to[i] = Math.min(from1[i], from2[i]);
        }
    }

    /**
     * Unlike the methods above, this allocates and returns a new array and leaves the input
     * unchanged.
     */
    public static double[] multArray(double[] array, double factor) {
        double[] res=new double[array.length];
        for (int i=0;i<array.length;i++)
            res[i]=array[i]*factor;
        return res;
    }

    public static double getMeanValue(double[] array) {
        // Empty input gives 0. An array holding only NaN leaves n at 0, so the result is 0/0,
        // which is NaN.
        if (array.length == 0) return 0;
        double mean = 0;
        int n = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                mean += array[i];
                n++;
            }
        }
        return mean / n;
    }

    public static int getMinValue(int[] array) {
        if (array.length == 0) return 0;
        int min = array[0];
        if (array.length == 1) return min;
        for (int i = 1; i < array.length; i++)
            min = Math.min(min, array[i]);
        return min;
    }

    public static double getMinValue(double[] array) {
        if (array.length == 0) return 0;
        double min = array[0];
        if (array.length == 1) return min;
        // Math.min returns NaN if either argument is NaN, so a single NaN entry makes the result
        // NaN. getMaxValue behaves the same way.
        for (int i = 1; i < array.length; i++)
            min = Math.min(min, array[i]);
        return min;
    }

    public static int getMaxValue(int[] array) {
        if (array.length == 0) return 0;
        int max = array[0];
        if (array.length == 1) return max;
        for (int i = 1; i < array.length; i++)
            max = Math.max(max, array[i]);
        return max;
    }

    public static double getMaxValue(double[] array) {
        if (array.length == 0) return 0;
        double max = array[0];
        if (array.length == 1) return max;
        for (int i = 1; i < array.length; i++)
            max = Math.max(max, array[i]);
        return max;
    }

    public static double getSDValue(double[] array) {
        // Sample standard deviation, with n-1 as the denominator, over non-NaN values only. For
        // {1, 3} the mean is 2, the squared deviations sum to 2, and the result is sqrt(2/1) ≈
        // 1.414. Fewer than two valid values give 0.
        if (array.length == 0) return 0;
        double mean = getMeanValue(array);
        double sum = 0;
        int n = 0;
        for (int i = 0; i < array.length; i++) {
            if (!Double.isNaN(array[i])) {
                sum += (array[i] - mean) * (array[i] - mean);
                n++;
            }
        }
        return n > 1 ? Math.sqrt(sum / (n - 1)) : 0;
    }

}
