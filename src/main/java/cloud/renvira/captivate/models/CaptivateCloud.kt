package cloud.renvira.captivate.models

import cloud.renvira.captivate.Captivate
import cloud.renvira.captivate.extensions.sendToQueueWithCallback

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

/**
 * Client of the maker's backend. Every completion runs on OkHttp's thread.
 */
object CaptivateCloud {
    private val JSON = MediaType.get("application/json; charset=utf-8")

    fun register(user: User?, completion: (Boolean) -> Unit) {
        // The flags go along for information only; the server never sets them.
        val body = JSONObject()
            .put("cookies", Captivate.getCookies())
            .put("fcm_token", Config.FCM_TOKEN)
            .put("is_pro", Captivate.prefs.getBoolean("isPro", false))
            .put("has_cloud", Captivate.prefs.getBoolean("hasCloud", false))
        user?.let {
            body.put("user", JSONObject()
                .put("id", it.id)
                .put("username", it.username)
                .put("password", it.password)
                .put("profile_pic_url", it.profile_pic_url)
                .put("full_name", it.fullName))
        }
        post("register", body) { completion(it != null) }
    }

    fun updateActionsCount(count: Int, completion: (Boolean, Int) -> Unit) {
        post("actions_count", JSONObject().put("count", count)) { json ->
            completion(json != null, json?.optInt("count", count) ?: count)
        }
    }

    fun getConfig(completion: (Boolean) -> Unit) {
        post("config", JSONObject()) { json ->
            val config = json?.optJSONObject("config")
            if (config != null) {
                val editor = Captivate.prefs.edit()
                listOf("terms_url", "help_url", "upgrades_url", "admobAdUnit").filter { config.has(it) }
                    .forEach { editor.putString(it, config.optString(it)) }
                listOf("actionsLimit", "freeAccountsLimit", "admobFreq").filter { config.has(it) }
                    .forEach { editor.putInt(it, config.optInt(it)) }
                if (config.has("admob")) editor.putBoolean("admob", config.optBoolean("admob"))
                editor.apply()
            }
            completion(config != null)
        }
    }

    fun logError(username: String, error: String, body: String, completion: (Boolean) -> Unit) {
        post("log_error", JSONObject().put("username", username).put("error", error).put("body", body)) {
            completion(it != null)
        }
    }

    /**
     * logType 0 gives the pending queue, 1 the log.
     */
    fun fetchCloudActions(logType: Int, completion: (ArrayList<CloudQueueAction>?) -> Unit) {
        post("cloud_actions", JSONObject().put("log_type", logType)) { json ->
            val actions = try {
                json?.getJSONArray("actions")?.let { items ->
                    ArrayList((0 until items.length()).map {
                        val item = items.getJSONObject(it)
                        CloudQueueAction(item.getInt("identifier"), item.getString("action"), item.getString("target"),
                            item.getString("name"), item.getInt("state"), item.getInt("timestamp"), item.optString("description"))
                    })
                }
            } catch (e: JSONException) {
                null
            }
            completion(actions)
        }
    }

    fun cancelCloudAction(identifier: Int, completion: (Boolean) -> Unit) {
        post("cancel_action", JSONObject().put("identifier", identifier)) { completion(it != null) }
    }

    fun cancelPendingCloudActions(completion: (Boolean) -> Unit) {
        post("cancel_pending", JSONObject()) { completion(it != null) }
    }

    fun moveActionsToCloud(actions: List<Action>, completion: (Boolean) -> Unit) {
        val items = JSONArray()
        actions.forEach {
            items.put(JSONObject()
                .put("id", it.id)
                .put("type", it.type)
                .put("target", it.target)
                .put("name", it.name)
                .put("date", it.date.time / 1000))
        }
        post("move_actions", JSONObject().put("actions", items)) { completion(it != null) }
    }

    /**
     * command is "check", "start" or "stop". Answers 1 when running, 0 when stopped, -1 on failure.
     */
    fun checkCloudStatus(command: String, completion: (Int) -> Unit) {
        post("cloud_status", JSONObject().put("command", command)) { json ->
            completion(if (json == null || !json.has("running")) -1 else if (json.optBoolean("running")) 1 else 0)
        }
    }

    fun verifyPurchase(sku: String, token: String, completion: (Boolean) -> Unit) {
        post("verify_purchase", JSONObject().put("sku", sku).put("token", token)) { json ->
            completion(json?.optBoolean("valid", false) ?: false)
        }
    }

    /**
     * Posts body, with the current user and the device added, to "<base>/<endpoint>". Hands back the
     * answer when it is a 2xx JSON object with "status": "ok", else null.
     */
    private fun post(endpoint: String, body: JSONObject, completion: (JSONObject?) -> Unit) {
        val base = System.getProperty("captivate.server.url") ?: Config.SERVER_URL
        body.put("user_id", UserManager.current?.id ?: "")
            .put("guid", Instagram.GUID)
            .put("device_id", Instagram.DEVICE_ID)
        val request = Request.Builder()
            .url("$base/$endpoint")
            .post(RequestBody.create(JSON, body.toString()))
            .build()
        request.sendToQueueWithCallback(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                completion(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val json = try {
                    response.use { if (it.isSuccessful) JSONObject(it.body()!!.string()) else null }
                } catch (e: Exception) {
                    null
                }
                completion(if (json?.optString("status") == "ok") json else null)
            }
        })
    }
}
