package cloud.renvira.captivate.models

import org.json.JSONException
import org.json.JSONObject

/**
 * Invalid JSON leaves jsonObject null, and the getters then return "" or 0. Unlike the other
 * models, jsonObject is public and reassignable here.
 */
class IGTag(json: String = "") {
    var jsonObject: JSONObject? = try {
        JSONObject(json)
    } catch (e: JSONException) {
        null
    }

    fun getId(): String = jsonObject?.optString("id") ?: ""
    fun getName(): String = jsonObject?.optString("name") ?: ""
    fun getMedia_count(): Int = jsonObject?.optInt("media_count") ?: 0
    fun getSearch_result_subtitle(): String = jsonObject?.optString("search_result_subtitle") ?: ""
}
