/*
 * A content-type function that ignores its item and always returns null.
 */
package com.valnoza.mobile

internal object RecentNoContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
