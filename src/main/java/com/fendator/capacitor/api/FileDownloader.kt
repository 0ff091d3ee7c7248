package com.fendator.capacitor.api

import com.fendator.capacitor.api.interceptor.AddCookieRequestInterceptor
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

object FileDownloader {

    /**
     * Built on the first download and then reused, so every download shares one connection pool
     * and the cookie interceptor.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AddCookieRequestInterceptor())
            .build()
    }

    /**
     * Downloads on the calling thread into a new temporary file, which Android keeps in the app's
     * cache, and hands it to callback; null on an HTTP error status or an IO error.
     */
    fun downloadFile(url: String, callback: (File?) -> Unit) {
        val file = try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    null
                } else {
                    // The callback owns this file, and nothing in this method deletes it.
                    File.createTempFile(DOWNLOAD_PREFIX, null).also { target ->
                        target.outputStream().use { response.body!!.byteStream().copyTo(it) }
                    }
                }
            }
        } catch (exception: IOException) {
            null
        } catch (exception: IllegalArgumentException) {
            // not a valid http or https URL
            null
        }
        // Runs on the calling thread after the response is closed, with null on any failure.
        callback(file)
    }

    private const val DOWNLOAD_PREFIX = "download"
}
