/*
 * Holds process-wide system bar heights, which stay 0 until assigned.
 */
package io.boxo.utils

object UiConst {

    var statusBarHeight = 0
    var navigationBarHeight = 0
}
