/*
 * Exposes a user's fields from JSON text that is parsed once. Empty or malformed text makes every
 * getter return "", 0 or false.
 */
package cloud.renvira.captivate.models

import org.json.JSONException
import org.json.JSONObject

class IGUserProfile(json: String = "") {
    private var jsonObject: JSONObject? = try {
        JSONObject(json)
    } catch (e: JSONException) {
        null
    }

    val pk: String get() = jsonObject?.optString("pk") ?: ""
    val username: String get() = jsonObject?.optString("username") ?: ""
    val full_name: String get() = jsonObject?.optString("full_name") ?: ""
    val profile_pic_url: String get() = jsonObject?.optString("profile_pic_url") ?: ""
    val profile_pic_id: String get() = jsonObject?.optString("profile_pic_id") ?: ""
    val is_private: Boolean get() = jsonObject?.optBoolean("is_private", false) ?: false
    val is_verified: Boolean get() = jsonObject?.optBoolean("is_verified", false) ?: false
    val has_anonymous_profile_picture: Boolean get() = jsonObject?.optBoolean("has_anonymous_profile_picture", false) ?: false
    val follower_count: Int get() = jsonObject?.optInt("follower_count") ?: 0
    val following_count: Int get() = jsonObject?.optInt("following_count") ?: 0
    val media_count: Int get() = jsonObject?.optInt("media_count") ?: 0
    val biography: String get() = jsonObject?.optString("biography") ?: ""

    var isSelected: Boolean = false

    /**
     * When friendship_status is absent, toString on the null result passes the text "null" to
     * IGFriendship.
     */
    var friendship_status: IGFriendship = IGFriendship(
        jsonObject?.optJSONObject("friendship_status").toString()
    )
        set(value) {
            field = value
            // Resets the local follow state to each newly assigned friendship, which drops any
            // earlier local change.
            tempFollowing = field.following
        }

    /**
     * A property initializer skips the setter, so this line sets the local state itself. It must
     * stay below friendship_status so that it reads an initialized value.
     */
    var tempFollowing: Boolean = friendship_status.following
}
