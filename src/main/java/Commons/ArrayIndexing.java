/*
 * Finds the positions in double arrays whose values equal, or differ from, given numbers, and
 * extracts or overwrites the elements at those positions. match builds a boolean mask per
 * condition, masks for two or three conditions are combined with ArrayCalc.andArrays, and which
 * turns the final mask into ascending indices. A null index array from which is passed on as null
 * by getSubArray and get2DSubArray. getSubColumn and setSubColumn take a null index array as the
 * whole column.
 */
package Commons;

import fntd.core.output.FNTDoutput;

import java.util.ArrayList;
import java.util.List;

public class ArrayIndexing {

    /**
     * Marks positions where array[i] == value when equal is true, or where the two differ when
     * equal is false. NaN never compares equal, so NaN entries are marked only in the inequality
     * case.
     */
    private static boolean[] match(double value,double[] array,boolean equal) {
        boolean[] res=new boolean[array.length];
        for (int i=0;i<array.length;i++)
            res[i]=equal==(value==array[i]);
        return res;
    }

    /**
     * Returns the positions of true entries in ascending order, or null, not an empty array, when
     * none is true.
     */
    private static int[] which(boolean[] matches) {
        List<Integer> lindices=new ArrayList<>();
        for (int i=0;i<matches.length;i++)
            if (matches[i]) lindices.add(i);
        int[] indices=null;
        if (lindices.size()>0) {
            indices = new int[lindices.size()];
            for (int i=0;i<lindices.size();i++)
                indices[i]=lindices.get(i);
        }
        return indices;
    }

    public static int[] getIndices(double value,double[] array,boolean equal) {
        return which(match(value,array,equal));
    }

    /**
     * The 2D arrays here are indexed column first, so array[colIndex] is one whole column.
     */
    public static int[] getIndices(double value,int colIndex,boolean equal,double[][] array) {
        return which(match(value,array[colIndex],equal));
    }
    
    public static int[] get2Indices(double value1,double[] array1,boolean equal1,
    								double value2,double[] array2,boolean equal2) {
    	boolean[] matches1=match(value1,array1,equal1);
    	boolean[] matches2=match(value2,array2,equal2);
    	// The combined mask is written back into matches1, and array1's length drives the loop.
    	// For example, value1=1 in {1,1,2} and value2=5 with equal2 false in {5,0,0} give {T,T,F}
    	// and {F,T,T}, which combine to {F,T,F} and return [1].
    	ArrayCalc.andArrays(matches1,matches2,matches1);
        return which(matches1);
    }

    public static int[] get2Indices(double value1,int colIndex1,boolean equal1,
                                    double value2,int colIndex2,boolean equal2,
                                    double[][] array) {
        boolean[] matches1=match(value1,array[colIndex1],equal1);
        boolean[] matches2=match(value2,array[colIndex2],equal2);
        ArrayCalc.andArrays(matches1,matches2,matches1);
        return which(matches1);
    }

    public static int[] get3Indices(double value1,double[] array1,boolean equal1,
                                    double value2,double[] array2,boolean equal2,
                                    double value3,double[] array3,boolean equal3) {
        boolean[] matches1=match(value1,array1,equal1);
        boolean[] matches2=match(value2,array2,equal2);
        boolean[] matches3=match(value3,array3,equal3);
        ArrayCalc.andArrays(matches1,matches2,matches1);
        ArrayCalc.andArrays(matches1,matches3,matches1);
        return which(matches1);
    }

    public static int[] get3Indices(double value1,int colIndex1,boolean equal1,
                                    double value2,int colIndex2,boolean equal2,
                                    double value3,int colIndex3,boolean equal3,
                                    double[][] array) {
        boolean[] matches1=match(value1,array[colIndex1],equal1);
        boolean[] matches2=match(value2,array[colIndex2],equal2);
        boolean[] matches3=match(value3,array[colIndex3],equal3);
        ArrayCalc.andArrays(matches1,matches2,matches1);
        ArrayCalc.andArrays(matches1,matches3,matches1);
        return which(matches1);
    }

    public static double[] getSubArray(double[] array,int[] indices) {
    	if (indices==null) return null;
        double[] res=new double[indices.length];
        for (int i=0;i<indices.length;i++)
            res[i]=array[indices[i]];
        return res;
    }

    public static double[][] get2DSubArray(double[][] array,int[] indices) {
        if (indices==null) return null;
        // Keeps the selected rows of every column in the order given by indices, so a repeated
        // index repeats a row.
        double[][] res=new double[array.length][indices.length];
        for (int i=0;i<array.length;i++)
            for (int j=0;j<indices.length;j++)
                res[i][j]=array[i][indices[j]];
        return res;
    }

    public static double[][] get2DSubArray(double[][] array,boolean[] select) {
        return ArrayIndexing.get2DSubArray(array,ArrayIndexing.which(select));
    }

    public static double[] getSubColumn(double[][] array,int colIndex,boolean[] select) {
        int[] indices=ArrayIndexing.which(select);
        // no index selects the whole column, so an empty selection is answered here
        if (indices==null) return new double[0];
        return ArrayIndexing.getSubColumn(array,colIndex,indices);
    }

    public static double[] getSubColumn(double[][] array,int colIndex,int[] indices) {
        // A null index array selects the whole column and returns that column array itself rather
        // than a copy, so writes to the result change array.
        if (indices==null) return array[colIndex];
        double[] res=new double[indices.length];
        for (int i=0;i<indices.length;i++)
            res[i]=array[colIndex][indices[i]];
        return res;
    }

    public static boolean setSubColumn(double[][] array,int colIndex,int[] indices,double[] values) {
        // Null indices mean the whole column is replaced, which requires values to match the
        // column's length.
        if (indices==null) {
            if (values.length!=array[colIndex].length) {
                FNTDoutput.error("Array and index vector do not match!");
                return false;
            }
            System.arraycopy(values, 0, array[colIndex], 0, values.length);
            return true;
        }
        // On a length mismatch an error is reported and false is returned before any element is
        // written.
        if (values.length!=indices.length) {
            FNTDoutput.error("Array and index vector do not match!");
            return false;
        }
        for (int i=0;i<indices.length;i++)
            array[colIndex][indices[i]]=values[i];
        return true;
    }

}
