/*
 * Gives the request's URL as a string, or null when it has none.
 */
package io.boxo.utils

import android.webkit.WebResourceRequest

fun WebResourceRequest.getWebUrl(): String? = url?.toString()
