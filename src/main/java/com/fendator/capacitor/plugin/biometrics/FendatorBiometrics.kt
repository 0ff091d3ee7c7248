package com.fendator.capacitor.plugin.biometrics

import android.content.Context
import android.os.SystemClock
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.biometrics.presenter.BiometricsResponseInterface
import com.fendator.capacitor.plugin.biometrics.view.BiometricView
import com.fendator.capacitor.util.androidx.DefaultSharedPreferenceWrapper
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The biometric lock: the web app turns it on and off, and MainActivity covers the app while it is
 * locked until the prompt answers with a match.
 */
@CapacitorPlugin(name = "FendatorBiometrics")
class FendatorBiometrics : com.getcapacitor.Plugin(), BiometricsResponseInterface {

    /**
     * Null when MainActivity opened the prompt, so an outcome then only lifts the lock.
     */
    private var pendingCall: PluginCall? = null

    @PluginMethod
    fun setBiometricsEnabled(call: PluginCall) {
        // Null when the key is missing or not a boolean. That is rejected rather than read as
        // false.
        val enabled = call.getBoolean("enabled")
        if (enabled == null) {
            call.reject("Must provide enabled")
            return
        }
        DefaultSharedPreferenceWrapper(context).putBool(PREF_BIOMETRICS_ENABLED, enabled)
        call.resolve()
    }

    /**
     * Shows the biometric prompt; MainActivity calls it with no call when the app comes back
     * locked.
     */
    @PluginMethod
    fun authenticate(call: PluginCall?) {
        // A second authenticate before the outcome replaces the first call, so only the latest
        // call is answered.
        pendingCall = call
        // The prompt must be built and shown on the main thread, and plugin methods run off it.
        activity.runOnUiThread {
            BiometricView.create(activity, this).showBiometricDialog()
        }
    }

    override fun onBiometricsSuccess() {
        (activity as? MainActivity)?.blockContentView(false)
        pendingCall?.resolve()
        pendingCall = null
    }

    override fun onBiometricsFailure(message: String) {
        // A failure also arrives for a single unrecognised attempt while the prompt stays open.
        // The call is rejected then, and a later match only lifts the cover.
        pendingCall?.reject(message)
        pendingCall = null
    }

    companion object {
        const val PREF_BIOMETRICS_ENABLED = "PREF_BIOMETRICS_ENABLED"
        const val PREF_BIOMETRICS_TIMESTAMP = "PREF_BIOMETRICS_TIMESTAMP"

        /**
         * How long the app may stay in the background before it asks for biometrics again.
         */
        const val BIOMETRIC_TIMEOUT_MILLIS = 60_000L

        fun biometricsEnabled(context: Context): Boolean =
            DefaultSharedPreferenceWrapper(context).getBool(PREF_BIOMETRICS_ENABLED)

        /**
         * Saves the time since boot, which the user cannot set back as they can the wall clock.
         */
        fun setTimeStamp(context: Context) {
            DefaultSharedPreferenceWrapper(context)
                .putLong(PREF_BIOMETRICS_TIMESTAMP, SystemClock.elapsedRealtime())
        }

        /**
         * True without a saved time, and when the saved time lies ahead because the phone has
         * restarted since.
         */
        fun biometricTimerElapsed(context: Context): Boolean {
            val timestamp = DefaultSharedPreferenceWrapper(context).getLong(PREF_BIOMETRICS_TIMESTAMP)
                ?: return true
            val elapsed = SystemClock.elapsedRealtime() - timestamp
            // Negative means the saved time is from before a reboot, for example saved 500_000 and
            // now 30_000 gives -470_000. Exactly 60_000 ms has not elapsed.
            return elapsed < 0 || elapsed > BIOMETRIC_TIMEOUT_MILLIS
        }
    }
}
