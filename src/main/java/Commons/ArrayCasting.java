/*
 * Converts whole arrays between element types. Most conversions go into primitive double arrays,
 * from ints, boxed numbers, floats and numeric text; others go from double to float, int and
 * boolean. Each method allocates a fresh array of the same length and converts it element by
 * element.
 */
package Commons;

public class ArrayCasting {

    public static double[] arrayCastToDouble(int[] arrayInt) {
        // Null input returns null rather than an empty array, and every converter here follows
        // that rule.
        if (arrayInt==null) return null;
        double[] arrayDouble=new double[arrayInt.length];
        for (int i=0;i<arrayDouble.length;i++)
            arrayDouble[i]=arrayInt[i];
        return arrayDouble;
    }

    public static double[] arrayCastToDouble(Integer[] arrayInt) {
        if (arrayInt==null) return null;
        double[] arrayDouble=new double[arrayInt.length];
        // Each Integer is unboxed, so a null element throws NullPointerException.
        for (int i=0;i<arrayDouble.length;i++)
            arrayDouble[i]=arrayInt[i];
        return arrayDouble;
    }


    public static double[] arrayCastToDouble(Double[] arrayIn) {
        if (arrayIn==null) return null;
        double[] arrayDouble=new double[arrayIn.length];
        for (int i=0;i<arrayDouble.length;i++)
            arrayDouble[i]=arrayIn[i];
        return arrayDouble;
    }

    public static double[] arrayCastToDouble(float[] arrayFloat) {
        if (arrayFloat==null) return null;
        double[] arrayDouble=new double[arrayFloat.length];
        for (int i=0;i<arrayDouble.length;i++)
            arrayDouble[i]=arrayFloat[i];
        return arrayDouble;
    }

    public static double[] arrayCastToDouble(String[] arrayString) {
        if (arrayString==null) return null;
        double[] arrayDouble=new double[arrayString.length];
        for (int i=0;i<arrayDouble.length;i++)
            arrayDouble[i]=Double.parseDouble(arrayString[i]);
        return arrayDouble;
    }

    public static double[][] matrixCastToDouble(String[][] m) {
        if (m==null) return null;
        // Rows are converted one at a time, so ragged row lengths are kept and a null row stays
        // null.
        double[][] matrixDouble=new double[m.length][];
        for (int i=0;i<m.length;i++)
            matrixDouble[i]=arrayCastToDouble(m[i]);
        return matrixDouble;
    }

    public static float[] arrayCastToFloat(double[] a) {
        if (a==null) return null;
        float[] b=new float[a.length];
        for (int i=0;i<b.length;i++)
            b[i]=(float) a[i];
        return b;
    }

    public static int[] arrayCastToInt(double[] a) {
        if (a==null) return null;
        int[] b=new int[a.length];
        for (int i=0;i<b.length;i++)
            b[i]=(int) a[i];
        return b;
    }

    public static boolean[] arrayCastToBool(double[] a) {
        if (a==null) return null;
        boolean[] b=new boolean[a.length];
        for (int i=0;i<b.length;i++)
            b[i] = a[i] != 0;
        return b;
    }

}
