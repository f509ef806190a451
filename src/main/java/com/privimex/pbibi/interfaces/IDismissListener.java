/*
 * Callback interface whose single method, onDismiss, takes no arguments and returns nothing.
 */
package com.privimex.pbibi.interfaces;

public interface IDismissListener {
    void onDismiss();
}
