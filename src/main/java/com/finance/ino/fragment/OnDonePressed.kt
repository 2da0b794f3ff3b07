/*
 * Declares a done-press callback that is handed a StartCallListener.
 */
package com.finance.ino.fragment

import com.finance.ino.activity.StartCallListener

interface OnDonePressed {
    fun onDonePressed(listener: StartCallListener)
}
