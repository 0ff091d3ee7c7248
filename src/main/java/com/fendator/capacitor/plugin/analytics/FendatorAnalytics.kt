/*
 * Registers FendatorAnalytics with Capacitor as a plugin with no methods of its own.
 */
package com.fendator.capacitor.plugin.analytics

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorAnalytics")
class FendatorAnalytics : Plugin()
