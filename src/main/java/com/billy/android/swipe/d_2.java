/*
 * Declares two public int constants in an abstract class.
 */
package com.billy.android.swipe;

public abstract class d_2 {

    public static final int a = 2131952294;
    public static final int b = 2131952300;
}
