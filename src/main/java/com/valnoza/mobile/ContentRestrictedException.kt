/*
 * Signals rejected restricted content; generic IllegalArgumentException handlers also catch it.
 */
package com.valnoza.mobile

class ContentRestrictedException(message: String) : IllegalArgumentException(message)
