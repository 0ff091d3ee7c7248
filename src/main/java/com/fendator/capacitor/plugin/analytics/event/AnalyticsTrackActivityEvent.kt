package com.fendator.capacitor.plugin.analytics.event

/**
 * An activity to track: the event's name, its data and the server path it is reported to.
 */
data class AnalyticsTrackActivityEvent(
    val name: String,
    val data: Map<String, Any>,
    val url: String
)
