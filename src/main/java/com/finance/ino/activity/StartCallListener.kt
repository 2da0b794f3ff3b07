/*
 * Reports whether a setup step finished its work successfully.
 */
package com.finance.ino.activity

interface StartCallListener{
    fun onResult(success: Boolean)
}
