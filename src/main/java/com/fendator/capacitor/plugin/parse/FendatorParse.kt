package com.fendator.capacitor.plugin.parse

import android.content.Intent
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException

/**
 * The registered FendatorParse plugin of the bridge, or null when there is none.
 */
val Bridge.parsePlugin: FendatorParse?
    get() = getPlugin("FendatorParse")?.instance as? FendatorParse

/**
 * The bridge registers and finds this plugin by this name.
 */
@CapacitorPlugin(name = "FendatorParse")
class FendatorParse : Plugin() {

    /**
     * A push notification that opens the app carries its data as a JSON string in the intent's
     * extras; the data goes to the web app, and is kept until a listener takes it when the web app
     * has not subscribed yet.
     */
    fun handleNewIntent(intent: Intent) {
        // Intents without this extra, such as a normal launch, are ignored.
        val data = intent.getStringExtra(PARSE_DATA_KEY) ?: return
        try {
            // JSObject throws for malformed text or a JSON array. Such data is logged and dropped.
            notifyListeners(EVENT_PUSH_OPENED, JSObject(data), true)
        } catch (exception: JSONException) {
            Logger.error(logTag, "Push data is not a JSON object", exception)
        }
    }

    companion object {
        const val PARSE_DATA_KEY = "com.parse.Data"
        const val EVENT_PUSH_OPENED = "pushNotificationOpened"
    }
}
