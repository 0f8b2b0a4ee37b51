/*
 * Wraps one comment's JSON. If parsing fails, jsonObject stays null and each getter falls back to
 * a default value.
 */
package cloud.renvira.captivate.models

import org.json.JSONException
import org.json.JSONObject

class IGComment(var json: String) {
    var jsonObject: JSONObject? = null

    init {
        try {
            jsonObject = JSONObject(json)
        }
        catch (error: JSONException) {

        }
    }

    /**
     * Builds a new IGUserProfile from the user field's string form on each access.
     */
    val user: IGUserProfile get() {
        return IGUserProfile(jsonObject?.optString("user") ?: "")
    }

    val takenAt: Int get() {
        return jsonObject?.optInt("created_at_utc") ?: 0
    }

    val text: String get() {
        return jsonObject?.optString("text") ?: ""
    }
}
