/*
 * Declares an abstract class with no members.
 */
package com.billy.android.swipe;

public abstract class h_2 {

}
