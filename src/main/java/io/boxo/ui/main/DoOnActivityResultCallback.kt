package io.boxo.ui.main

import android.content.Intent

/**
 * Forwards both ints and the nullable Intent, in order, to onActivityResult.
 */
private class DoOnActivityResultCallback(private val receiver: BoxoActivityResult) : (Int, Int, Intent?) -> Unit {
   override fun invoke(p1: Int, p2: Int, p3: Intent?) = receiver.onActivityResult(p1, p2, p3)
}
