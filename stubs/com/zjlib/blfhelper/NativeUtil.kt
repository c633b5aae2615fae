// Stand-in for the outside native helper com.zjlib.blfhelper.NativeUtil, which no registry serves:
// it gives the window flags and pixel format of the overlay, nothing more.
package com.zjlib.blfhelper

import android.graphics.PixelFormat
import android.view.WindowManager

object NativeUtil {

    /**
     * A full-screen overlay that takes no touch and no focus.
     */
    fun getFlag(): Int {
        return WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    }

    fun getFormat(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
