/*
 * Casts a LiveData to MutableLiveData and throws ClassCastException otherwise.
 */
package io.boxo.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

fun <T> LiveData<T>.mutable() = (this as MutableLiveData<T>)
