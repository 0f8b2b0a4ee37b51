/*
 * A whitelisted account stored in Realm, keyed by id, with its id, username and picture URL copied
 * from an IGUserProfile.
 */
package cloud.renvira.captivate.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class WhitelistUser() : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var profile_pic_url: String = ""
    var username: String = ""

    constructor(user: IGUserProfile) : this() {
        id = user.pk
        username = user.username
        profile_pic_url = user.profile_pic_url
    }
}
