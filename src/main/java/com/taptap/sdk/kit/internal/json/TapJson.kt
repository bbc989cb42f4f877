/*
 * Shared Json instance that parses leniently and skips unknown keys, so extra server fields don't
 * break decoding.
 */
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
    }
}
