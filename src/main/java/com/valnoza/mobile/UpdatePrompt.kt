/*
 * Holds a software release together with a Boolean flag named required.
 */
package com.valnoza.mobile

data class UpdatePrompt(
    val release: SoftwareRelease,
    val required: Boolean
)
