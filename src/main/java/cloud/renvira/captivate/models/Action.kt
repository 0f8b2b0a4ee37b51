package cloud.renvira.captivate.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

/**
 * A follow, unfollow, like or unlike waiting to run, stored by Realm in the local queue. target is
 * a user pk for Follow and Unfollow and a media id for Like and Unlike; name is the username.
 */
open class Action : RealmObject {
    // Stored as ordinals, so the order must not change (Stats counts 0, 1 and 2).
    enum class Type { Follow, Unfollow, Like, Unlike }

    @PrimaryKey
    var id = UUID.randomUUID().toString()
    var userId = ""
    var target = ""
    var name = ""
    var type = -1  // Type ordinal
    var state = 0  // 0 queued, 1 done, 3 failed
    var date = Date()

    constructor() : super()
    constructor(userId: String, target: String, name: String, type: Int) : super() {
        this.userId = userId
        this.target = target
        this.name = name
        this.type = type
    }

    /**
     * Runs the action through Instagram, logs the outcome and, after a follow, records the user in
     * the follow history. completion gets the outcome on the request's thread.
     */
    fun execute(completion: (Boolean) -> Unit) {
        val done = { success: Boolean ->
            state = if (success) 1 else 3
            Logger().log(LogItem(this))
            if (success && type == Type.Follow.ordinal) {
                val realm = UserManager.currentUserRealm
                realm.beginTransaction()
                realm.copyToRealmOrUpdate(FollowedUser().apply { setId(target); setUsername(name) })
                realm.commitTransaction()
            }
            completion(success)
        }
        when (type) {
            Type.Follow.ordinal -> Instagram.follow(target, done)
            Type.Unfollow.ordinal -> Instagram.unfollow(target, done)
            Type.Like.ordinal -> Instagram.like(target, done)
            else -> Instagram.unlike(target, done)
        }
    }
}
