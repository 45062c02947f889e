/*
 * Forwards each activity result's request code, result code and nullable data unchanged to the
 * receiver's onActivityResult.
 */
package io.boxo.ui.main

import android.content.Intent

private class DoOnActivityResultCallback(private val receiver: BoxoActivityResult) : (Int, Int, Intent?) -> Unit {
   override fun invoke(requestCode: Int, resultCode: Int, data: Intent?) = receiver.onActivityResult(requestCode, resultCode, data)
}
