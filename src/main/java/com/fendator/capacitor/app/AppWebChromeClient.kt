package com.fendator.capacitor.app

import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

/**
 * The web view's chrome client: Capacitor's, which handles file choosers, permissions and the
 * JavaScript dialogs of the web app.
 */
class AppWebChromeClient(bridge: Bridge) : BridgeWebChromeClient(bridge)
