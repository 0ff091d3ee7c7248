/*
 * Looks up a string resource through the context it is given.
 */
package com.fendator.capacitor.util.system

import android.content.Context
import androidx.annotation.StringRes

object StringManager {

    fun getString(context: Context, @StringRes resId: Int): String = context.getString(resId)
}
