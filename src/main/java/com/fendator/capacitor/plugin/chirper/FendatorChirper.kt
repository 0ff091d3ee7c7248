/*
 * Registers FendatorChirper with Capacitor as a plugin with no methods of its own.
 */
package com.fendator.capacitor.plugin.chirper

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorChirper")
class FendatorChirper : Plugin()
