/*
 * Reads tag fields from JSON text that is parsed once. Empty or malformed text leaves jsonObject
 * null, so each getter returns "" or 0.
 */
package cloud.renvira.captivate.models

import org.json.JSONException
import org.json.JSONObject

class IGTag(json: String = "") {
    /**
     * This is public and mutable. Assigning it changes what every getter below returns.
     */
    var jsonObject: JSONObject? = try {
        JSONObject(json)
    } catch (e: JSONException) {
        null
    }

    val id: String get() = jsonObject?.optString("id") ?: ""
    val name: String get() = jsonObject?.optString("name") ?: ""
    val media_count: Int get() = jsonObject?.optInt("media_count") ?: 0
    val search_result_subtitle: String get() = jsonObject?.optString("search_result_subtitle") ?: ""
}
