package cloud.renvira.captivate.models

import org.json.JSONException
import org.json.JSONObject

class IGComment(json: String) {
    var json: String = json
    var jsonObject: JSONObject? = null

    /**
     * Malformed JSON leaves jsonObject null. Every getter then returns its default: "", 0, or a
     * profile built from "".
     */
    init {
        try {
            jsonObject = JSONObject(json)
        }
        catch (error: JSONException) {

        }
    }

    fun getUser(): IGUserProfile {
        return IGUserProfile(jsonObject?.optString("user") ?: "")
    }

    fun getTakenAt(): Int {
        return jsonObject?.optInt("created_at_utc") ?: 0
    }

    fun getText(): String {
        return jsonObject?.optString("text") ?: ""
    }
}
