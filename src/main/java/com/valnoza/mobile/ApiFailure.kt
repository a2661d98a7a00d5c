/*
 * Carries a user-facing message and the HTTP status, which is 0 when none applies.
 */
package com.valnoza.mobile

class ApiFailure(message: String, val status: Int = 0) : Exception(message)
