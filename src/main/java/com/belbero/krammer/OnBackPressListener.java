/*
 * Declares one back-press callback returning a boolean to its caller.
 */
package com.belbero.krammer;

public interface OnBackPressListener {
    boolean onBackPressed();
}
