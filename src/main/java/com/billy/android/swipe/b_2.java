/*
 * Declares two public int constants in an abstract class.
 */
package com.billy.android.swipe;

public abstract class b_2 {

    public static final int a = 2131362596;
    public static final int b = 2131362597;
}
