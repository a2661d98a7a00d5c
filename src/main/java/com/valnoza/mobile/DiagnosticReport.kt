/*
 * Carries one diagnostic report: id, Base64 archive, size and file count.
 */
package com.valnoza.mobile

data class DiagnosticReport(val reportId: String, val archiveBase64: String, val size: Int, val files: Int)
