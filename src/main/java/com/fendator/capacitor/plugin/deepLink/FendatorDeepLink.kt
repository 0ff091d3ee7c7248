/*
 * Registers FendatorDeepLink with Capacitor as a plugin with no methods of its own.
 */
package com.fendator.capacitor.plugin.deepLink

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorDeepLink")
class FendatorDeepLink : Plugin()
