/*
 * Maps a list index to the key that the supplied function gives that entry.
 */
package com.valnoza.mobile

internal class TaskItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
