/*
 * Holds a user's account fields; new accounts default to active and unverified.
 */
package com.valnoza.mobile

data class Account(
    val email: String,
    val nickname: String,
    val status: String = "active",
    val verified: Boolean = false,
)
