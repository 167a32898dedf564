/*
 * Error with a message and HTTP status code, 0 when none was given.
 */
package com.norneren.chat.data

class ApiException(message: String, val code: Int = 0) : Exception(message)
