/*
 * Registers FendatorFilePicker with Capacitor as a plugin with no methods of its own.
 */
package com.fendator.capacitor.plugin.filePicker

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorFilePicker")
class FendatorFilePicker : Plugin()
