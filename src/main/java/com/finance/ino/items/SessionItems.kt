/*
 * Plain pair of a session id and its device string.
 */
package com.finance.ino.items

class SessionItems (var id: Long, var device: String)
