/*
 * Holds one feedback ticket: its text, status, creation time and replies.
 */
package com.valnoza.mobile

data class FeedbackRecord(
    val ticketNo: String,
    val content: String,
    val status: String,
    val createdAt: String,
    val replies: List<String>,
)
