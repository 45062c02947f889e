package io.boxo.data.network

import io.boxo.data.models.MiniappData
import io.boxo.data.models.MiniappSettings
import io.boxo.data.models.toMiniappSettings
import io.boxo.data.storage.IBoxoStorage
import io.boxo.log.exceptions.BoxoException
import io.boxo.log.exceptions.BoxoLoginException
import io.boxo.sdk.Boxo
import io.boxo.utils.extensions.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The SDK's backend calls. Every request is a JSON POST that carries the client id and user id of
 * [Boxo.config], the device guid and the SDK version. The server's address is the system property
 * [API_URL_PROPERTY], read on each call.
 */
class NetworkService(
    private val okHttpClient: OkHttpClient,
    private val boxo: Boxo,
    private val storage: IBoxoStorage,
    private val sdkVersion: String,
) : SentryService {

    /**
     * Posts [fields] to [path] and returns the response body as JSON. A refusal throws
     * BoxoException with the server's message; connection failures pass through as thrown.
     */
    private suspend fun post(path: String, fields: Map<String, Any?>): JSONObject {
        val body = JSONObject(fields)
            .put("client_id", boxo.config.clientId)
            .put("user_id", boxo.config.userId)
            .put("device_id", storage.getGuid())
            .put("sdk_version", sdkVersion)
            .put("sandbox_mode", boxo.config.isSandbox)
        val baseUrl = System.getProperty(API_URL_PROPERTY).orEmpty().trimEnd('/')
        val request = Request.Builder()
            .url("$baseUrl/$path")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        okHttpClient.newCall(request).await().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }
                .getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                val message = json.optString("message").ifBlank { "HTTP ${response.code}" }
                throw if (json.has("data")) BoxoLoginException(message, json.get("data").toString())
                else BoxoException(message)
            }
            return json
        }
    }

    suspend fun getMiniappSettings(appId: String, authToken: String): MiniappSettings =
        post("miniapps/settings", mapOf("app_id" to appId, "auth_token" to authToken))
            .toString().toMiniappSettings()

    suspend fun getMiniapps(): List<MiniappData> {
        val array = post("miniapps/list", emptyMap()).getJSONArray("miniapps")
        return List(array.length()) {
            val miniapp = array.getJSONObject(it)
            MiniappData(
                appId = miniapp.getString("app_id"),
                name = miniapp.optString("name"),
                description = miniapp.optString("description"),
                logo = miniapp.optString("logo"),
                category = miniapp.optString("category"),
            )
        }
    }

    /**
     * Exchanges the host's auth code for the login payload, which holds the miniapp's token.
     * A refused code throws BoxoLoginException.
     */
    suspend fun login(appId: String, authCode: String): String {
        try {
            return post("auth/login", mapOf("app_id" to appId, "auth_code" to authCode)).toString()
        } catch (e: BoxoLoginException) {
            throw e
        } catch (e: BoxoException) {
            throw BoxoLoginException(e.message, "{}")
        }
    }

    suspend fun sendSessionStart(miniappId: String, sessionId: String, createdAt: Long) {
        post(
            "events/session-start",
            mapOf("app_id" to miniappId, "session_id" to sessionId, "created_at" to createdAt)
        )
    }

    suspend fun sendSessionEnd(miniappId: String, sessionId: String, resumeTime: Long, pauseTime: Long) {
        post(
            "events/session-end",
            mapOf(
                "app_id" to miniappId,
                "session_id" to sessionId,
                "resume_time" to resumeTime,
                "pause_time" to pauseTime
            )
        )
    }

    /**
     * True when the backend accepted the page's transaction payload, false when it refused it.
     */
    suspend fun sendTransactionEvent(appId: String, payload: String): Boolean =
        try {
            post("events/transaction", mapOf("app_id" to appId, "payload" to payload))
                .optBoolean("result")
        } catch (e: BoxoException) {
            false
        }

    suspend fun getUserConsent(appId: String): JSONObject =
        post("consent", mapOf("app_id" to appId))

    suspend fun revokeUserConsent(appId: String): JSONObject =
        post("consent/revoke", mapOf("app_id" to appId))

    override suspend fun sendErrorEvent(appId: String, message: String, e: Throwable): Boolean =
        post(
            "events/error",
            mapOf("app_id" to appId, "message" to message, "error" to e.message.orEmpty())
        ).optBoolean("result")

    companion object {
        /** System property holding the backend's base URL. */
        const val API_URL_PROPERTY = "boxo.api.url"
    }
}
