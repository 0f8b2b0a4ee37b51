package cloud.renvira.captivate.models

import org.json.JSONException
import org.json.JSONObject

class IGFriendship(json: String = "") {
    var jsonObject: JSONObject? = null

    /**
     * The default "" is not valid JSON, so jsonObject stays null and every flag reads false.
     * Missing keys also read false.
     */
    init {
        try {
            jsonObject = JSONObject(json)
        }
        catch (error: JSONException) {

        }
    }

    fun getFollowing(): Boolean {
        return jsonObject?.optBoolean("following") ?: false
    }

    fun getFollowedBy(): Boolean {
        return jsonObject?.optBoolean("followed_by") ?: false
    }

    fun getIncomingRequest(): Boolean {
        return jsonObject?.optBoolean("incoming_request") ?: false
    }

    fun getOutgoingRequest(): Boolean {
        return jsonObject?.optBoolean("outgoing_request") ?: false
    }
}
