/*
 * Light and dark string variants plus an optional size; every field may be null.
 */
package io.boxo.data.models

class LottieInfo(val light: String?, val dark: String?, val width: Int?, val height: Int?)
