/*
 * Parses a friendship-status JSON string once and exposes four flags read from it. If the string
 * does not parse, jsonObject stays null and every flag reads false.
 */
package cloud.renvira.captivate.models

import org.json.JSONException
import org.json.JSONObject

class IGFriendship(json: String = "") {
    var jsonObject: JSONObject? = null

    init {
        try {
            jsonObject = JSONObject(json)
        }
        catch (error: JSONException) {

        }
    }

    /**
     * optBoolean gives false when the key is absent or its value is not a boolean.
     */
    val following: Boolean get() {
        return jsonObject?.optBoolean("following") ?: false
    }

    val followedBy: Boolean get() {
        return jsonObject?.optBoolean("followed_by") ?: false
    }

    val incomingRequest: Boolean get() {
        return jsonObject?.optBoolean("incoming_request") ?: false
    }

    val outgoingRequest: Boolean get() {
        return jsonObject?.optBoolean("outgoing_request") ?: false
    }
}
