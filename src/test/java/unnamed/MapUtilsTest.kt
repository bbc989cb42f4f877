/*
 * Checks that mapToJsonObject turns nested maps and lists into JSON objects and arrays, with null
 * map values and null list items written as JSON null.
 */
package unnamed

import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapUtilsTest {
    @Test
    fun nestedMapsAndListsKeepNulls() {
        val json = mapToJsonObject(mapOf("a" to null, "m" to mapOf("l" to listOf(1, null, mapOf("x" to true)))))
        assertEquals("""{"a":null,"m":{"l":[1,null,{"x":true}]}}""", json.toString())
    }
}
