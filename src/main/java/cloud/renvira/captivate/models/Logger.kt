/*
 * Writes a log item to the current user's Realm in one transaction, then closes that Realm
 * instance.
 */
package cloud.renvira.captivate.models

import io.realm.Realm

class Logger() {
    private var realm : Realm? = UserManager.currentUserRealm

    fun log(item: LogItem) {
        realm?.beginTransaction()
        realm?.copyToRealmOrUpdate(item)
        realm?.commitTransaction()
        realm?.close()
        println("LOGGED: ${item.action} | ${item.niceDescription()}")
    }

}
