/*
 * Declares one public int constant in an abstract class.
 */
package com.billy.android.swipe;

public abstract class a_2 {

    public static final int a = 2130771983;
}
