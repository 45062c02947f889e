package io.boxo.utils.extensions

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.await(): Response {
    return suspendCancellableCoroutine { cont ->
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The caller receives the open Response and is responsible for closing it. If the
                // coroutine was cancelled meanwhile, nobody receives it, so it is closed here.
                cont.resume(response) { _, value, _ -> value.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Cancelling the call makes OkHttp fail it with an IOException. That failure is
                // skipped because the continuation is already cancelled.
                if (cont.isCancelled) return
                else cont.resumeWithException(e)
            }
        })

        // Cancelling the coroutine cancels the HTTP call. Any exception from cancel() is
        // swallowed.
        cont.invokeOnCancellation {
            try {
                cancel()
            } catch (_: Throwable) {
            }
        }
    }
}
