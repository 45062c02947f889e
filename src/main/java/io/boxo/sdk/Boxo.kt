package io.boxo.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.boxo.ServiceLocator
import io.boxo.data.models.MiniappData
import io.boxo.log.InternalLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry point of the SDK: init with the host application, set the [Config], then get a [Miniapp]
 * by its id and open it. One [Miniapp] instance is kept per appId until it is destroyed.
 */
object Boxo {

    var config: Config = Config.Builder().build()
        private set

    internal val logger: InternalLogger
        get() = ServiceLocator.logger

    private val miniapps = mutableMapOf<String, Miniapp>()

    /** Saved web view state per appId, kept while a miniapp is hidden or recreated. */
    internal val miniappStates = mutableMapOf<String, Bundle?>()

    private val recreating = mutableSetOf<String>()

    /** Started activities, oldest first; the last one is the top-most. */
    private val activities = mutableListOf<WeakReference<Activity>>()

    fun init(application: Application) = apply {
        ServiceLocator.init(application)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(WeakReference(activity))
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.removeAll { it.get() == null || it.get() == activity }
            }

            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    fun setConfig(config: Config) = apply {
        this.config = config
    }

    /**
     * The miniapp of [appId]; the same instance is returned until it is destroyed.
     */
    fun getMiniapp(appId: String): Miniapp = miniapps.getOrPut(appId) { Miniapp(appId) }

    fun getExistingMiniapp(appId: String): Miniapp? = miniapps[appId]

    /**
     * Fetches the miniapps the backend lists for this client.
     */
    fun getMiniapps(callback: MiniappListCallback) {
        MainScope().launch {
            runCatching {
                withContext(Dispatchers.IO) { ServiceLocator.networkService.getMiniapps() }
            }.onSuccess(callback::onSuccess)
                .onFailure { callback.onFailure(it as? Exception ?: Exception(it)) }
        }
    }

    /**
     * The same miniapps as [getMiniapps], each as a map of its fields; an empty list on failure.
     */
    fun prepareMiniapps(callback: PreparedMiniappsCallback) {
        getMiniapps(object : MiniappListCallback {
            override fun onSuccess(miniapps: List<MiniappData>) {
                callback.onFinish(miniapps.map {
                    mapOf(
                        "app_id" to it.appId,
                        "name" to it.name,
                        "description" to it.description,
                        "logo" to it.logo,
                        "category" to it.category,
                    )
                })
            }

            override fun onFailure(e: Exception) {
                logger.error(e)
                callback.onFinish(emptyList())
            }
        })
    }

    internal fun miniappDialogFragmentTag(appId: String) = "boxo_miniapp_$appId"

    /**
     * Runs [block] on [activity], or on the top-most started FragmentActivity when it is null.
     */
    internal fun runOnFragmentActivity(activity: FragmentActivity?, block: (FragmentActivity) -> Unit) {
        val host = activity ?: activities.asReversed()
            .firstNotNullOfOrNull { it.get() as? FragmentActivity }
        if (host == null) {
            logger.debug("No FragmentActivity to open the miniapp in")
            return
        }
        block(host)
    }

    internal fun hideMiniapp(appId: String) {
        val tag = miniappDialogFragmentTag(appId)
        activities.mapNotNull { it.get() as? FragmentActivity }.forEach { host ->
            host.supportFragmentManager.findFragmentByTag(tag)?.let {
                host.supportFragmentManager.beginTransaction().hide(it).commitAllowingStateLoss()
            }
        }
    }

    internal fun destroy(appId: String) {
        miniapps.remove(appId)
        miniappStates.remove(appId)
    }

    internal fun isMiniappFragmentRecreating(appId: String) = appId in recreating

    internal fun beginMiniappFragmentRecreate(appId: String) {
        recreating.add(appId)
    }

    internal fun endMiniappFragmentRecreate(appId: String) {
        recreating.remove(appId)
    }
}
