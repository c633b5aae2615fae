package com.solvodex.nightlightmode.ui.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View

/**
 * Fills the screen with the filter colour, and the dim colour over it.
 */
class FilterView(context: Context) : View(context) {

    fun setFilterColor(color: Int) {
        setBackgroundColor(color)
    }

    fun setDimColor(color: Int) {
        foreground = ColorDrawable(color)
    }
}
