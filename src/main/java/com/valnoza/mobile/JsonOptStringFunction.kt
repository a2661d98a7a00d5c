/*
 * Adapts a JSONObject into a function from key to optString value, which is empty when the key is
 * absent.
 */
package com.valnoza.mobile

import org.json.JSONObject

internal class JsonOptStringFunction(
    private val receiver: JSONObject,
) : (String) -> String {
    override fun invoke(name: String): String = receiver.optString(name)
}
