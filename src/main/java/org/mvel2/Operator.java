/*
 * Declares a shared constant table of thirty-four integers named PTABLE.
 */
package org.mvel2;

public interface Operator {
  public static final int[] PTABLE = {10, 10, 11, 11, 11, 12, 6, 4, 5, 9,
          9, 9, 9, 5, 8, 8, 8, 8, 7, 7,
          13, 3, 2, 2, 13, 8, 13, 13, 13, 0,
          0, 13, 13, 13};
}
