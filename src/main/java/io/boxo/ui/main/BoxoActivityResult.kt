/*
 * Interface for receiving an activity's request code, result code and optional result Intent.
 */
package io.boxo.ui.main

import android.content.Intent

interface BoxoActivityResult {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
