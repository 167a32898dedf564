/*
 * Fixed set of six tabs, each carrying its display label; entries keep declaration order.
 */
package com.norneren.chat.ui

enum class MatkaTab(val label: String) {
    SingleAnk("1\ufe0f\u20e3 Single Ank"),
    Jodi("2\ufe0f\u20e3 Jodi"),
    SpPana("\ud83c\udd70\ufe0f SP Pana"),
    DpPana("\ud83c\udd71\ufe0f DP Pana"),
    TpPana("3\ufe0f\u20e3 TP Pana"),
    Bulk("\ud83d\udd22 Bulk")
}
