/*
 * Turns a lazy-list index into a content type by passing that index's item to the content-type
 * lookup.
 */
package com.valnoza.mobile

internal class RecentItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
