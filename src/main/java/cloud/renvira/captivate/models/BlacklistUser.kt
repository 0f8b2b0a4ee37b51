/*
 * Realm-stored record of a user on a block list, keyed by id, with explicit getters and setters
 * over private fields. The second constructor fills it from an IGUserProfile's pk, username and
 * profile_pic_url.
 */
package cloud.renvira.captivate.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class BlacklistUser : RealmObject {
    @PrimaryKey
    private var id: String = ""
    private var username: String = ""
    private var profile_pic_url: String = ""

    fun getId(): String {
        return id
    }

    fun setId(value: String) {
        id = value
    }

    fun getUsername(): String {
        return username
    }

    fun setUsername(value: String) {
        username = value
    }

    fun getProfile_pic_url(): String {
        return profile_pic_url
    }

    fun setProfile_pic_url(value: String) {
        profile_pic_url = value
    }

    /**
     * Realm needs this no-argument constructor to create instances, and every field starts as an
     * empty string.
     */
    constructor() {
        id = ""
        username = ""
        profile_pic_url = ""
    }

    /**
     * Runs the empty constructor first, then overwrites each field from the profile.
     */
    constructor(user: IGUserProfile) : this() {
        id = user.pk
        username = user.username
        profile_pic_url = user.profile_pic_url
    }
}
