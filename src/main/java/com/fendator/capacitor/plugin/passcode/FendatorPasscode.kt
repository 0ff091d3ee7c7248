/*
 * Registers FendatorPasscode with Capacitor as a plugin with no methods of its own.
 */
package com.fendator.capacitor.plugin.passcode

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPasscode")
class FendatorPasscode : Plugin()
