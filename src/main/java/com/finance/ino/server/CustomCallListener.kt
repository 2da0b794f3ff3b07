package com.finance.ino.server

/**
 * Reports a finished call; error and message may both be empty, so read success first.
 */
interface CustomCallListener {
    fun onResult(success: Boolean, error: String, message: String)
}
