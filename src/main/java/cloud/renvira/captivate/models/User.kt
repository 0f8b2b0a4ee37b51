/*
 * Holds one stored account's id, login credentials and profile details, built directly or from a
 * JSON profile.
 */
package cloud.renvira.captivate.models

import org.json.JSONObject

data class User(var id: String = "", var username: String = "", var password: String = "", var profile_pic_url: String = "", var fullName: String = "") {
    constructor(username: String = "", password: String = "", json: JSONObject) : this() {
        this.username = username
        this.password = password
        // optString returns an empty string for missing keys, so absent fields never throw.
        this.id = json.optString("pk")
        this.profile_pic_url = json.optString("profile_pic_url")
        this.fullName = json.optString("full_name")
    }
}
