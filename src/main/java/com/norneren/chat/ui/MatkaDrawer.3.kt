package com.norneren.chat.ui

/**
 * Returns the family of a two-digit jodi: both digits, their cut digits, and every
 * ordering of them, without duplicates. Any other input is returned on its own.
 */
fun generateFamilyJodis(jodi: String): List<String> {
    if (jodi.length != 2) {
        return listOf(jodi)
    }
    // A non-digit character throws here.
    val first = jodi[0].digitToInt()
    val second = jodi[1].digitToInt()

    // The cut of a digit is the digit five steps ahead on the 0-9 wheel.
    fun cut(digit: Int): Int = (digit + 5) % 10

    val firstCut = cut(first)
    val secondCut = cut(second)
    // The linked set keeps first-seen order and drops repeats, so "55" yields 55, 50, 05, 00.
    return linkedSetOf(
        "$first$second",
        "$second$first",
        "$first$secondCut",
        "$secondCut$first",
        "$firstCut$second",
        "$second$firstCut",
        "$firstCut$secondCut",
        "$secondCut$firstCut"
    ).toList()
}
