/*
 * Carries an HTTP status code together with the error message text.
 */
package com.pelnevik.keyboard.network

class ApiException(val code: Int, message: String) : Exception(message)
