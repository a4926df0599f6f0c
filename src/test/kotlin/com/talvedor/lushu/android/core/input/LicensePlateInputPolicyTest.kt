/*
 * Checks that plate input is normalised, with trimming, full-width to ASCII and upper case.
 * limited applies the same normalising before cutting, so "京a12345x" becomes "京A12345". The test
 * expects 8 characters to be suggested only after a province character. Edits clamp a cursor past
 * the end and delete a surrogate pair as one unit.
 */
package com.talvedor.lushu.android.core.input

import org.junit.Assert.assertEquals
import org.junit.Test

class LicensePlateInputPolicyTest {
    @Test
    fun fullWidthAndLowerCaseAreNormalized() {
        assertEquals("京A12345", LicensePlateInputPolicy.normalize(" 京ａ１２３４５ "))
        assertEquals("京A12345", LicensePlateInputPolicy.limited("京a12345x", 7))
    }

    @Test
    fun onlyAProvinceAndSevenCharactersSuggestANewEnergyPlate() {
        assertEquals(8, LicensePlateInputPolicy.suggestedLength("粤bd12345"))
        assertEquals(7, LicensePlateInputPolicy.suggestedLength("XBD12345"))
        assertEquals(7, LicensePlateInputPolicy.suggestedLength("粤B1234"))
    }

    @Test
    fun editsClampTheCursorAndDeleteWholeCodePoints() {
        assertEquals(PlateEdit("京A9", 3), LicensePlateInputPolicy.insert(" 京A", 9, 3, "9"))
        assertEquals(PlateEdit("A", 1), LicensePlateInputPolicy.delete("A\uD83D\uDE97", 3, 3))
        assertEquals(PlateEdit("AB", 0), LicensePlateInputPolicy.delete("AB", 0, 0))
    }
}
