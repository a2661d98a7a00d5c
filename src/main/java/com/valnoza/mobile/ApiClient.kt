package com.valnoza.mobile

import java.net.URI

fun compareDottedVersions(left: String, right: String): Int {
    val leftParts = left.split('.').map { it.toInt() }
    val rightParts = right.split('.').map { it.toInt() }
    val size = maxOf(leftParts.size, rightParts.size)
    for (index in 0 until size) {
        val result = (leftParts.getOrNull(index) ?: 0).compareTo(rightParts.getOrNull(index) ?: 0)
        if (result != 0) return result
    }
    return 0
}

internal fun isDottedVersion(value: String): Boolean {
    return Regex("").matches(value) &&
        value.split(*charArrayOf()).all { it.toIntOrNull() != null }
}

internal fun isSafeHttpsUrl(value: String): Boolean {
    return runCatching {
        val uri = URI(value)
        uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.rawUserInfo.isNullOrEmpty()
    }.getOrDefault(false)
}
