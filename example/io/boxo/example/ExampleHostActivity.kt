/*
 * Starts BackendStub, points NetworkService's base-URL system property at its url, configures Boxo
 * and opens the demo miniapp on this activity, printing each lifecycle callback. closeMiniapp is
 * what a caller uses to close the miniapp later.
 */
package io.boxo.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.boxo.data.network.NetworkService
import io.boxo.sdk.Boxo
import io.boxo.sdk.Config
import io.boxo.sdk.Miniapp
import io.boxo.stub.BackendStub

/**
 * The example host app: starts the backend stand-in, inits Boxo with a Config, opens a miniapp and
 * prints the lifecycle calls that come back.
 */
class ExampleHostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before Boxo.init and the open, so the first request already has a base URL.
        // NetworkService reads this property on every call.
        System.setProperty(NetworkService.API_URL_PROPERTY, BackendStub.start().url)
        Boxo.init(application)
            .setConfig(Config.Builder().setClientId("demo-client").setUserId("alice").build())
        Boxo.getMiniapp(APP_ID)
            .setLifecycleListener(object : Miniapp.LifecycleListener {
                override fun onLaunch(miniapp: Miniapp) = println("onLaunch ${miniapp.appId}")
                override fun onResume(miniapp: Miniapp) = println("onResume ${miniapp.appId}")
                override fun onPause(miniapp: Miniapp) = println("onPause ${miniapp.appId}")
                override fun onClose(miniapp: Miniapp) = println("onClose ${miniapp.appId}")
                override fun onError(miniapp: Miniapp, message: String) = println("onError $message")
                override fun onUserInteraction(miniapp: Miniapp) = Unit
            })
            .open(this)
    }

    /**
     * getExistingMiniapp never creates a miniapp, so this does nothing before onCreate or after
     * Boxo.destroy has removed APP_ID.
     */
    fun closeMiniapp() = Boxo.getExistingMiniapp(APP_ID)?.close()

    companion object {
        const val APP_ID = "demo"
    }
}
