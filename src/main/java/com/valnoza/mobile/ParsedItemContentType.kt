/*
 * Maps a list index to that entry's content type through the supplied function.
 */
package com.valnoza.mobile

internal class ParsedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
