/*
 * Holds the display state of one download, and attributes turns it into labelled strings in a
 * fixed order: type, quality, size, format and then any failure reason.
 */
package com.valnoza.mobile

import android.content.Context
import android.text.format.Formatter

internal data class DownloadRow(
    val downloadId: Long,
    val title: String,
    val status: String,
    val complete: Boolean,
    val failed: Boolean,
    val totalBytes: Long,
    val progress: Float?,
    val failureReason: String? = null,
    val downloadedBytes: Long = 0L,
    val quality: String? = null,
    val createdAt: Long? = null,
    val sourceUrl: String? = null,
) {
    fun sourceLabel(): String? = sourceUrl

    fun attributes(context: Context): List<String> = buildList {
        add("${AppText.of("类型")} ${AppText.of("视频")}")
        // Quality is left out when it is blank or equals the automatic-choice label that
        // DownloadSource uses as its default.
        quality?.takeIf(String::isNotBlank)?.takeIf { it != AppText.of("自动选择") }
            ?.let { add("${AppText.of("清晰度")} $it") }
        when {
            // The total size is preferred, then bytes downloaded so far, and there is no entry
            // when both are zero.
            totalBytes > 0L -> Formatter.formatShortFileSize(context, totalBytes)
            downloadedBytes > 0L -> Formatter.formatShortFileSize(context, downloadedBytes)
            else -> null
        }?.let { add("${AppText.of("大小")} $it") }
        // The format comes from the title, so "clip.mp4" shows MP4 and a title without a dot shows
        // no format.
        val extension = title.substringAfterLast('.', "").takeIf { it.isNotBlank() }
        extension?.let { add("${AppText.of("格式")} ${it.uppercase()}") }
        failureReason?.let(::add)
    }
}
