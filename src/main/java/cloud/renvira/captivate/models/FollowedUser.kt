/*
 * Realm-stored record of a followed user, keyed by id, with its id and username reached through
 * explicit getters and setters.
 */
package cloud.renvira.captivate.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class FollowedUser : RealmObject {
    @PrimaryKey
    private var id: String = ""
    private var username: String = ""

    fun getId(): String {
        return id
    }

    fun getUsername(): String {
        return username
    }

    fun setId(value: String) {
        this.id = value
    }

    fun setUsername(value: String) {
        this.username = value
    }

    /**
     * Realm builds instances through this no-argument constructor.
     */
    constructor() : super()
}
