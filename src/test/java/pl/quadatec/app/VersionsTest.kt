/*
 * Checks that Versions.compare compares dot-separated parts as numbers, so 2.1.10 is above 2.1.9,
 * and treats a missing part as 0, so 2.2 equals 2.2.0.
 */
package pl.quadatec.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionsTest {
    @Test
    fun comparesSegmentsNumerically() {
        assertTrue(Versions.compare("2.1.10", "2.1.9") > 0)
        assertEquals(0, Versions.compare("2.2", "2.2.0"))
        assertTrue(Versions.compare("2.1.8", "2.2") < 0)
    }
}
