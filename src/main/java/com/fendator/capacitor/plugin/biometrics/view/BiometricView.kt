/*
 * Builds a new BiometricPrompt on every show and forwards its outcome to a
 * BiometricsResponseInterface, with every callback run on the main thread.
 */
package com.fendator.capacitor.plugin.biometrics.view

import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.biometrics.presenter.BiometricsResponseInterface

/**
 * Shows the system's biometric prompt with the app's texts and reports its outcome.
 */
class BiometricView private constructor(
    private val activity: FragmentActivity,
    private val responseInterface: BiometricsResponseInterface
) {

    fun showBiometricDialog() {
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                // Reached once, when the prompt closes on a match.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    responseInterface.onBiometricsSuccess()
                }

                // Each unrecognised attempt arrives here while the prompt stays open, so failure
                // can be reported several times before a success or an error.
                override fun onAuthenticationFailed() {
                    responseInterface.onBiometricsFailure(NOT_RECOGNIZED)
                }

                // Cancelling, the close button and lockouts end here, with the system's own
                // message.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    responseInterface.onBiometricsFailure(errString.toString())
                }
            }
        )
        // A negative button text is required because no device credential is allowed, and build
        // throws without it.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.BiometricsBlockViewTitle))
            .setDescription(activity.getString(R.string.BiometricsBlockViewMessage))
            .setNegativeButtonText(activity.getString(R.string.CloseButtonTitle))
            .build()
        prompt.authenticate(promptInfo)
    }

    companion object {
        private const val NOT_RECOGNIZED = "Biometric not recognized"

        /**
         * The constructor is private, so every view is made here.
         */
        fun create(
            activity: FragmentActivity,
            responseInterface: BiometricsResponseInterface
        ): BiometricView = BiometricView(activity, responseInterface)
    }
}
