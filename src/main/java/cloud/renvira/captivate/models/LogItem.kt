/*
 * A Realm-stored record of one action, copied from an Action's type, name and state, that renders
 * itself as a one-line description.
 */
package cloud.renvira.captivate.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class LogItem : RealmObject {
    @PrimaryKey
    var id = UUID.randomUUID().toString()
    var name = ""
    var action = -1  // Action.Type ordinal
    var state = -1  // action state, 3 means failed
    var date = Date()



    constructor() : super()
    constructor(action: Action) : super() {
        this.action = action.type
        this.name = action.name
        this.state = action.state
    }

    fun niceDescription(): String {
        var failed = ""
        if(this.state == 3) {
            failed = " (failed)"
        }

        // Used when action matches none of the four ordinals; the suffix follows a space, so
        // non-failed text ends with a trailing space.
        var description = "Unknown action for ${this.name} $failed"
        if(this.action == Action.Type.Follow.ordinal) {
            description = "Follow ${this.name} $failed"
        }
        else if(this.action == Action.Type.Unfollow.ordinal) {
            description = "Unfollow ${this.name} $failed"
        }
        else if(this.action == Action.Type.Like.ordinal) {
            description = "Like ${this.name}'s post $failed"
        }
        else if(this.action == Action.Type.Unlike.ordinal) {
            description = "Unlike ${this.name}'s post $failed"
        }

        return description
    }

}
