package com.fendator.capacitor.api.interceptor

import android.webkit.CookieManager
import com.fendator.capacitor.BuildConfig
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the web view's cookies for the request's URL, so native requests share the web app's
 * session, together with the app's own header.
 */
class AddCookieRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
            .header(fendatorAppHeader.first, fendatorAppHeader.second)
        // With no cookies for the URL, no Cookie header is sent at all, rather than an empty one.
        cookiesFor(chain.request().url.toString())?.let { builder.header(COOKIE, it) }
        return chain.proceed(builder.build())
    }

    companion object {
        private const val COOKIE = "Cookie"

        /**
         * The server the web app runs on, from the app's Capacitor configuration; MainActivity sets
         * it once the bridge has loaded that configuration.
         */
        var serverUrl: String? = null

        /**
         * A getter, so the value is built on each read: "Android " followed by the app's version
         * name.
         */
        val fendatorAppHeader: Pair<String, String>
            get() = "X-Fendator-App" to "Android ${BuildConfig.VERSION_NAME}"

        /**
         * The web view's cookies for the server, for requests that are not made through OkHttp.
         */
        val cookieHeader: Pair<String, String>
            get() = COOKIE to (serverUrl?.let { cookiesFor(it) } ?: "")

        /**
         * An empty cookie string counts as none, so callers get null for both cases.
         */
        private fun cookiesFor(url: String): String? =
            CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotEmpty() }
    }
}
