package cloud.renvira.captivate.extensions

import cloud.renvira.captivate.Captivate
import okhttp3.Callback
import okhttp3.Request

/**
 * This extension function enqueues a [Request] into the [Captivate] HttpClient, and takes a [Callback].
 * @param callback The [Callback] of type [Callback] to be called against the given [Request].
 */
fun Request.sendToQueueWithCallback(callback: Callback) {
    // Returns immediately; OkHttp runs the callback later on a background dispatcher thread.
    Captivate.httpClient.newCall(this).enqueue(callback)
}
