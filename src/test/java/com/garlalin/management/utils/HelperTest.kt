/*
 * Checks the version-name comparison and the date and two-digit padding helpers.
 */
package com.garlalin.management.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HelperTest {

    @Test
    fun `version names compare part by part, then by length`() {
        // Parts compare as numbers, so 2 < 10. When all shared parts match, the longer name is
        // greater, and a non-numeric part such as x ranks below 0.
        assertEquals(-1, compareVersionNames("1.2", "1.10"))
        assertEquals(1, compareVersionNames("1.38.2", "1.38.1"))
        assertEquals(0, compareVersionNames("1.38.1", "1.38.1"))
        assertEquals(-1, compareVersionNames("1.2", "1.2.0"))
        assertEquals(1, compareVersionNames("2.0.0", "2.0"))
        assertEquals(-1, compareVersionNames("1.x", "1.0"))
        assertEquals(1, compareVersionNames("1.38.1", ""))
    }

    @Test
    fun `dates print as dd-MM-yyyy HH-mm from UTC-style or ISO text`() {
        assertEquals("01/05/2024 09:05", "2024-05-01T09:05:59Z".parseToDateTimeToStringWithDateAndTime())
        // Prints the time as written, 23:59, not converted to 21:59 UTC.
        assertEquals("31/12/2023 23:59", "2023-12-31T23:59:00.000+02:00".parseToDateTimeToStringWithDateAndTime())
        assertThrows(IllegalArgumentException::class.java) { "yesterday".parseToDateTimeToStringWithDateAndTime() }
        assertEquals("07", "7".toDoubleDigit())
        assertEquals("123", "123".toDoubleDigit())
        assertEquals("00", "".toDoubleDigit())
    }
}
