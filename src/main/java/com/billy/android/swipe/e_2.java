/*
 * Declares a one-element int array and an int constant equal to zero.
 */
package com.billy.android.swipe;

public abstract class e_2 {

    public static final int[] a = new int[]{2130969761};
    public static final int b = 0;
}
