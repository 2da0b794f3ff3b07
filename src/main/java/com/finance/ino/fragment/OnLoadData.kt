/*
 * Declares a load callback whose default body does nothing.
 */
package com.finance.ino.fragment

interface OnLoadData {
    fun onLoadData(progress: Boolean) {

    }
}
