/*
 * Declares a back-press callback whose default answer is true.
 */
package com.finance.ino.fragment

interface OnBackPressed {
    fun onBackPressed(): Boolean {
        return true
    }
}
