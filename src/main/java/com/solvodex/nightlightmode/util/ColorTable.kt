package com.solvodex.nightlightmode.util

object ColorTable {

    // r, g, b of each warm filter tint; "filter_color" is an index into this table.
    private val colors = arrayOf(
        intArrayOf(255, 170, 0),
        intArrayOf(255, 120, 0),
        intArrayOf(255, 60, 0),
        intArrayOf(255, 147, 41),
        intArrayOf(112, 66, 20)
    )

    val size: Int
        get() = colors.size

    fun getColors(index: Int): IntArray {
        return colors[index]
    }
}
