package cloud.renvira.captivate.models

import cloud.renvira.captivate.Captivate
import cloud.renvira.captivate.extensions.sendToQueueWithCallback
import cloud.renvira.captivate.extensions.toMD5
import cloud.renvira.captivate.extensions.toSHA256

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException
import java.util.UUID

/**
 * Client of the Instagram API. Every callback arrives on OkHttp's thread; the session lives in the
 * cookie jar of Captivate.httpClient.
 */
object Instagram {
    private const val SIGNATURE_KEY = "229468b82b5ca862bdcaf0d9c9cb4749e86fa293d8f0d4a5b691d320a338f3d1"

    // Read on every request, so the address can change while the app runs
    private val BASE_URL: String
        get() = System.getProperty("captivate.instagram.url") ?: "https://i.instagram.com/api/v1"

    val URL_LOGIN: String
        get() = "$BASE_URL/accounts/login/"

    var GUID: String
        get() = Captivate.prefs.getString("instagram_guid", "") ?: ""
        set(value) {
            Captivate.prefs.edit().putString("instagram_guid", value).apply()
        }

    var DEVICE_ID: String
        get() = Captivate.prefs.getString("instagram_device_id", "") ?: ""
        set(value) {
            Captivate.prefs.edit().putString("instagram_device_id", value).apply()
        }

    var authListener: InstagramAuthListener? = null

    // Kept from login() until a two-factor or checkpoint step completes it
    private var pendingUsername = ""
    private var pendingPassword = ""

    fun generateGUID(): String = UUID.randomUUID().toString()

    fun generateDeviceID(): String = "android-" + UUID.randomUUID().toString().toMD5().substring(0, 16)

    //region - auth
    fun login(username: String, password: String) {
        pendingUsername = username
        pendingPassword = password
        authListener?.onRequestStart()
        post("/accounts/login/", mapOf("username" to username, "password" to password, "device_id" to DEVICE_ID,
                "guid" to GUID, "login_attempt_count" to 0)) { json ->
            authListener?.onRequestStop()
            handleLogin(username, json)
        }
    }

    fun sendTwoFactorValidationCode(username: String, code: String, identifier: String) {
        authListener?.onRequestStart()
        post("/accounts/two_factor_login/", mapOf("username" to username, "verification_code" to code,
                "two_factor_identifier" to identifier, "device_id" to DEVICE_ID, "guid" to GUID)) { json ->
            authListener?.onRequestStop()
            handleLogin(username, json)
        }
    }

    fun selectCheckpointMethodForApiPath(apiPath: String, method: Int, token: String) {
        authListener?.onRequestStart()
        post(apiPath, mapOf("choice" to method, "_csrftoken" to token)) { json ->
            authListener?.onRequestStop()
            if (json.ok) {
                val contact = json.optJSONObject("step_data")?.optString("contact_point") ?: ""
                authListener?.onShowInputCodeForCheckpointMethod(apiPath, token,
                        if (contact.isEmpty()) null else "Enter the code we sent to $contact")
            } else {
                loginError(pendingUsername, json)
            }
        }
    }

    fun validateCheckpointCodeForApiPath(apiPath: String, code: String, token: String) {
        authListener?.onRequestStart()
        post(apiPath, mapOf("security_code" to code, "_csrftoken" to token)) { json ->
            authListener?.onRequestStop()
            handleLogin(pendingUsername, json)
        }
    }

    fun logout(completion: (Boolean) -> Unit) {
        post("/accounts/logout/", mapOf()) { json ->
            Captivate.clearCookies()
            completion(json.ok)
        }
    }

    private fun handleLogin(username: String, json: JSONObject) {
        val loggedInUser = json.optJSONObject("logged_in_user")
        if (loggedInUser != null) {
            val user = User(username, pendingPassword, loggedInUser)
            UserManager.addUser(user)
            UserManager.current = user
            UserManager.saveUsers()
            authListener?.onLoginSuccessful(user)
            return
        }
        when (errorOf(json)) {
            IGError.TWO_FACTOR_REQUIRED -> authListener?.onTwoFactorRequired(username,
                    json.optJSONObject("two_factor_info")?.optString("two_factor_identifier") ?: "")
            IGError.CHALLENGE_REQUIRED, IGError.CHECKPOINT_REQUIRED ->
                loadCheckpointMethods(json.optJSONObject("challenge")?.optString("api_path") ?: "")
            IGError.WRONG_PASSWORD, IGError.UNKNOWN_ERROR -> loginError(username, json)
        }
    }

    private fun errorOf(json: JSONObject): IGError = when {
        json.optBoolean("two_factor_required") -> IGError.TWO_FACTOR_REQUIRED
        json.optString("message") == "challenge_required" -> IGError.CHALLENGE_REQUIRED
        json.optString("message") == "checkpoint_required" -> IGError.CHECKPOINT_REQUIRED
        json.optString("error_type") == "bad_password" -> IGError.WRONG_PASSWORD
        else -> IGError.UNKNOWN_ERROR
    }

    private fun loginError(username: String, json: JSONObject) {
        authListener?.onLoginError(username, json.optString("message").ifEmpty { "Unknown error" }, json.toString())
    }

    // Methods: 0 = SMS, 1 = email, as the server offers them
    private fun loadCheckpointMethods(apiPath: String) {
        authListener?.onRequestStart()
        get(apiPath) { json ->
            authListener?.onRequestStop()
            if (json.ok) {
                val data = json.optJSONObject("step_data") ?: JSONObject()
                val methods = linkedMapOf<Int, String>()
                if (data.optString("phone_number").isNotEmpty()) methods[0] = "SMS to ${data.optString("phone_number")}"
                if (data.optString("email").isNotEmpty()) methods[1] = "Email to ${data.optString("email")}"
                authListener?.onShowCheckpointMethods(apiPath, Captivate.getCookie("csrftoken"), methods)
            } else {
                loginError(pendingUsername, json)
            }
        }
    }
    //endregion

    //region - profiles and feeds
    fun loadProfile(userID: String, completion: (Boolean, IGUserProfile?) -> Unit) {
        get("/users/$userID/info/") { json ->
            val user = json.optJSONObject("user")
            if (json.ok && user != null) completion(true, IGUserProfile(user.toString())) else completion(false, null)
        }
    }

    fun friendshipStatus(userID: String, completion: (Boolean, IGFriendship?) -> Unit) {
        get("/friendships/show/$userID/") { json ->
            if (json.ok) completion(true, IGFriendship(json.toString())) else completion(false, null)
        }
    }

    fun downloadUserFeed(userID: String, maxID: String = "", completion: (Boolean, IGMediaResults) -> Unit) {
        get("/feed/user/$userID/", mapOf("max_id" to maxID)) { json -> completion(json.ok, mediaResults(json)) }
    }

    fun downloadTagFeed(tagName: String, maxID: String = "", completion: (Boolean, IGMediaResults) -> Unit) {
        get("/feed/tag/$tagName/", mapOf("max_id" to maxID)) { json -> completion(json.ok, mediaResults(json)) }
    }

    fun downloadCommentsForPost(postID: String, completion: (Boolean, IGCommentsResults) -> Unit) {
        get("/media/$postID/comments/") { json ->
            if (json.ok) {
                completion(true, IGCommentsResults(json.list("comments") { IGComment(it) }, json.nextMaxId,
                        json.optBoolean("has_more_comments")))
            } else {
                completion(false, IGCommentsResults())
            }
        }
    }

    fun downloadLikersForPostID(postID: String, completion: (Boolean, IGUserResults) -> Unit) {
        get("/media/$postID/likers/") { json -> completion(json.ok, userResults(json)) }
    }

    fun downloadFollowersForUserID(userID: String, maxID: String = "", completion: (Boolean, IGUserResults) -> Unit) {
        get("/friendships/$userID/followers/", mapOf("max_id" to maxID)) { json -> completion(json.ok, userResults(json)) }
    }

    fun downloadFollowingForUserID(userID: String, maxID: String = "", completion: (Boolean, IGUserResults) -> Unit) {
        get("/friendships/$userID/following/", mapOf("max_id" to maxID)) { json -> completion(json.ok, userResults(json)) }
    }

    fun downloadDiscoverFeed(maxID: String = "", completion: (Boolean, IGUserResults) -> Unit) {
        get("/discover/ayml/", mapOf("max_id" to maxID)) { json -> completion(json.ok, userResults(json)) }
    }

    fun searchUser(query: String, completion: (Boolean, ArrayList<IGUserProfile>?) -> Unit) {
        get("/users/search/", mapOf("q" to query)) { json ->
            if (json.ok) completion(true, json.list("users") { IGUserProfile(it) }) else completion(false, null)
        }
    }

    fun searchTag(query: String, completion: (Boolean, ArrayList<IGTag>?) -> Unit) {
        get("/tags/search/", mapOf("q" to query)) { json ->
            if (json.ok) completion(true, json.list("results") { IGTag(it) }) else completion(false, null)
        }
    }
    //endregion

    //region - actions
    fun follow(userID: String, completion: (Boolean) -> Unit) {
        post("/friendships/create/$userID/", mapOf("user_id" to userID)) { json -> completion(json.ok) }
    }

    fun unfollow(userID: String, completion: (Boolean) -> Unit) {
        post("/friendships/destroy/$userID/", mapOf("user_id" to userID)) { json -> completion(json.ok) }
    }

    fun like(mediaID: String, completion: (Boolean) -> Unit) {
        post("/media/$mediaID/like/", mapOf("media_id" to mediaID)) { json -> completion(json.ok) }
    }

    fun unlike(mediaID: String, completion: (Boolean) -> Unit) {
        post("/media/$mediaID/unlike/", mapOf("media_id" to mediaID)) { json -> completion(json.ok) }
    }
    //endregion

    //region - requests
    private fun get(path: String, query: Map<String, String> = mapOf(), completion: (JSONObject) -> Unit) {
        val url = HttpUrl.get("$BASE_URL$path").newBuilder()
        query.forEach { (key, value) -> if (value.isNotEmpty()) url.addQueryParameter(key, value) }
        send(Request.Builder().url(url.build()).build(), completion)
    }

    // Body: signed_body = "<HMAC-SHA256 of the JSON>.<JSON>"; the session's csrftoken goes in the JSON
    private fun post(path: String, params: Map<String, Any>, completion: (JSONObject) -> Unit) {
        val json = JSONObject()
        json.put("_csrftoken", Captivate.getCookie("csrftoken"))
        json.put("_uuid", GUID)
        params.forEach { (key, value) -> json.put(key, value) }
        val body = json.toString()
        val form = FormBody.Builder().add("signed_body", "${body.toSHA256(SIGNATURE_KEY)}.$body").build()
        send(Request.Builder().url("$BASE_URL$path").post(form).build(), completion)
    }

    // Error answers (4xx) carry JSON too; a failed call, a cut-off or an unreadable body gives a "fail" object
    private fun send(request: Request, completion: (JSONObject) -> Unit) {
        request.sendToQueueWithCallback(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                completion(failure(e.message ?: "Network error"))
            }

            override fun onResponse(call: Call, response: Response) {
                // OkHttp would swallow a read error thrown from here, and the caller would never hear back
                val body = try {
                    response.use { it.body()?.string() ?: "" }
                } catch (e: IOException) {
                    return onFailure(call, e)
                }
                val json = try {
                    JSONObject(body)
                } catch (e: JSONException) {
                    failure("HTTP ${response.code()}")
                }
                completion(json)
            }
        })
    }

    private fun failure(message: String): JSONObject = JSONObject().put("status", "fail").put("message", message)

    private fun mediaResults(json: JSONObject): IGMediaResults =
        if (json.ok) IGMediaResults(json.list("items") { IGMediaItem(it) }, json.nextMaxId, json.moreAvailable) else IGMediaResults()

    private fun userResults(json: JSONObject): IGUserResults =
        if (json.ok) IGUserResults(json.list("users") { IGUserProfile(it) }, json.nextMaxId, json.moreAvailable) else IGUserResults()

    private val JSONObject.ok: Boolean
        get() = optString("status") == "ok"

    // A JSON null reads as "null" with Android's org.json
    private val JSONObject.nextMaxId: String
        get() = optString("next_max_id").let { if (it == "null") "" else it }

    private val JSONObject.moreAvailable: Boolean
        get() = optBoolean("more_available", nextMaxId.isNotEmpty())

    private fun <T> JSONObject.list(key: String, make: (String) -> T): ArrayList<T> {
        val array = optJSONArray(key) ?: return ArrayList()
        return ArrayList((0 until array.length()).mapNotNull { array.optJSONObject(it)?.toString() }.map(make))
    }
    //endregion
}
