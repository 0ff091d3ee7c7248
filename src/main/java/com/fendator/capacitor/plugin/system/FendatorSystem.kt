package com.fendator.capacitor.plugin.system

import android.app.Activity
import android.view.WindowManager
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The web app and bridge.getPlugin() address the plugin by this name.
 */
@CapacitorPlugin(name = "FendatorSystem")
class FendatorSystem : Plugin() {

    companion object {
        /**
         * This key is shared with the tests that toggle the flag.
         */
        const val PREF_DISABLE_SCREENSHOTS = "PREF_DISABLE_SCREENSHOTS"

        /**
         * Blocks screenshots and the recent-apps preview of the window while the stored preference
         * asks for it, and allows them again otherwise.
         */
        fun updateSecureFlag(activity: Activity) {
            // getBool() defaults to false, so screenshots stay allowed while the preference has
            // never been stored.
            if (DefaultSharedPreferenceWrapper(activity).getBool(PREF_DISABLE_SCREENSHOTS)) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}
