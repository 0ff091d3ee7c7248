package com.fendator.capacitor.util.system

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * The colours of the screen that covers the app while it is locked.
 */
data class ColorSet(
    @ColorInt val background: Int,
    @ColorInt val text: Int,
    @ColorInt val buttonBackground: Int,
    @ColorInt val buttonText: Int
)

object ThemeUtils {

    /**
     * Builds a new ColorSet on each call. The colours are fixed and do not follow the system
     * theme.
     */
    fun getColorSet(): ColorSet = ColorSet(
        background = Color.parseColor("#263238"),
        text = Color.WHITE,
        buttonBackground = Color.parseColor("#FFC107"),
        buttonText = Color.BLACK
    )
}
