/*
 * Keeps process-wide dependencies as lazily built singletons, so each is created once, on first
 * read. One OkHttp client with one-minute timeouts backs the network service, which also takes
 * storage, and the logger wraps that network service. The application context must be set through
 * init before anything that needs it is read.
 */
package io.boxo

import android.app.Application
import android.content.Context
import io.boxo.data.network.NetworkService
import io.boxo.data.storage.BoxoPermissions
import io.boxo.data.storage.BoxoStorage
import io.boxo.data.storage.IBoxoPermissions
import io.boxo.data.storage.IBoxoStorage
import io.boxo.js.JSFunctions
import io.boxo.log.DefaultLogger
import io.boxo.log.InternalLogger
import io.boxo.sdk.Boxo
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object ServiceLocator {
    lateinit var context: Context
    var eSimActivationCode: String = ""

    private val okhttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().callTimeout(1, TimeUnit.MINUTES)
            .connectTimeout(1, TimeUnit.MINUTES).readTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES).build()
    }
    internal val networkService: NetworkService by lazy {
        NetworkService(okhttpClient, Boxo, storage, "1.43.0")
    }
    /**
     * Reading this or permissions before init throws, since context is lateinit; networkService
     * and logger fail the same way because they reach storage.
     */
    internal val storage: IBoxoStorage by lazy { BoxoStorage(context) }
    internal val permissions: IBoxoPermissions by lazy { BoxoPermissions(context) }
    internal val jsFunctions: JSFunctions by lazy { JSFunctions(Boxo) }
    internal val logger: InternalLogger by lazy {
        InternalLogger(
            DefaultLogger(true), networkService
        )
    }

    fun init(application: Application) {
        context = application
    }
}
