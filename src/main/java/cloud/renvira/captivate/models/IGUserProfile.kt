package cloud.renvira.captivate.models

import org.json.JSONException
import org.json.JSONObject

/**
 * Invalid JSON leaves jsonObject null, so every getter returns its default.
 */
class IGUserProfile(json: String = "") {
    private var jsonObject: JSONObject? = try {
        JSONObject(json)
    } catch (e: JSONException) {
        null
    }

    fun getPk(): String = jsonObject?.optString("pk") ?: ""
    fun getUsername(): String = jsonObject?.optString("username") ?: ""
    fun getFull_name(): String = jsonObject?.optString("full_name") ?: ""
    fun getProfile_pic_url(): String = jsonObject?.optString("profile_pic_url") ?: ""
    fun getProfile_pic_id(): String = jsonObject?.optString("profile_pic_id") ?: ""
    fun is_private(): Boolean = jsonObject?.optBoolean("is_private", false) ?: false
    fun is_verified(): Boolean = jsonObject?.optBoolean("is_verified", false) ?: false
    fun getHas_anonymous_profile_picture(): Boolean = jsonObject?.optBoolean("has_anonymous_profile_picture", false) ?: false
    fun getFollower_count(): Int = jsonObject?.optInt("follower_count") ?: 0
    fun getFollowing_count(): Int = jsonObject?.optInt("following_count") ?: 0
    fun getMedia_count(): Int = jsonObject?.optInt("media_count") ?: 0
    fun getBiography(): String = jsonObject?.optString("biography") ?: ""

    var isSelected: Boolean = false

    /**
     * If "friendship_status" is missing, Kotlin's null.toString() passes the text "null" to
     * IGFriendship. This initializer depends on jsonObject being declared above it.
     */
    var friendship_status: IGFriendship = IGFriendship(
        jsonObject?.optJSONObject("friendship_status").toString()
    )
        set(value) {
            field = value
            // Assigning a new status resets tempFollowing, discarding any local change.
            tempFollowing = field.getFollowing()
        }

    /**
     * The initial assignment above skips the setter, so this line seeds tempFollowing itself. It
     * must stay below friendship_status.
     */
    var tempFollowing: Boolean = friendship_status.getFollowing()
}
