/*
 * Declares two public int constants in an abstract class.
 */
package com.billy.android.swipe;

public abstract class c_2 {

    public static final int a = 2131558613;
    public static final int b = 2131558614;
}
