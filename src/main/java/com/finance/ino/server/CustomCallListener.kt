package com.finance.ino.server

/**
 * Reports a finished call; error and message may both be null, so read success first.
 */
interface CustomCallListener {
    fun onResult(success: Boolean, error: String?, message: String?)
}
