package com.fendator.capacitor.plugin.biometrics.presenter

/**
 * Receives the outcome of the biometric prompt.
 */
interface BiometricsResponseInterface {

    fun onBiometricsSuccess()

    /**
     * message becomes the rejection reason of the waiting web call.
     */
    fun onBiometricsFailure(message: String)
}
