/*
 * Keeps the app's account list and its licence, limit and ad settings in Captivate's shared
 * preferences. Accounts live in an in-memory map keyed by id. The map is filled from the "users"
 * JSON string when the object is first touched and is written back only by saveUsers, so addUser
 * alone does not persist anything. The active account is stored only as an id: current resolves
 * that id through the map, and currentUserRealm opens a Realm file for that account. deleteUser
 * logs out through Instagram before it removes and saves.
 */
package cloud.renvira.captivate.models

import cloud.renvira.captivate.Captivate
import cloud.renvira.captivate.R
import com.google.gson.Gson
import io.realm.Realm
import io.realm.RealmConfiguration
import org.json.JSONObject

object UserManager {
    /**
     * Keyed by User.id, so adding a user whose id is already present replaces the earlier entry.
     */
    var users: HashMap<String, User> = hashMapOf()

    var current: User?
        get() {
            val userId = Captivate.prefs.getString("current_user_id", "") ?: ""
            // Returns null both when no id is stored and when the stored id has no entry in users.
            return if (userId.isEmpty()) null else users[userId]
        }
        set(value) {

            // Passing null clears the stored id, after which the getter returns null.
            Captivate.prefs.edit().putString("current_user_id", value?.id).apply()
        }

    var isPro: Boolean
        get() {
            return Captivate.prefs.getBoolean("isPro", false)
        }
        set(value) {
            Captivate.prefs.edit().putBoolean("isPro", value).apply()
        }

    var hasCloud: Boolean
        get() {
            return Captivate.prefs.getBoolean("hasCloud", false)
        }
        set(value) {
            Captivate.prefs.edit().putBoolean("hasCloud", value).apply()
        }

    var actionsCount: Int
        get() {
            return Captivate.prefs.getInt("actionsCounter", 0)
        }
        set(value) {
            Captivate.prefs.edit().putInt("actionsCounter", value).apply()
        }

    var freeAccountsLimit: Int
        get() = Captivate.prefs.getInt("freeAccountsLimit", 1)
        set(value) {
            Captivate.prefs.edit().putInt("freeAccountsLimit", value).apply()
        }

    var acceptedTerms: Boolean
        get() = Captivate.prefs.getBoolean("acceptedTerms", false)
        set(value) {
            Captivate.prefs.edit().putBoolean("acceptedTerms", value).apply()
        }

    var actionsLimit: Int
        get() {
            return Captivate.prefs.getInt("actionsLimit", 50)
        }
        set(value) {
            Captivate.prefs.edit().putInt("actionsLimit", value).apply()
        }

    val currentUserRealm: Realm
        get() {
            // Each account gets its own Realm file named after its id; with no current account the
            // default Realm is used.
            val user = current ?: return Realm.getDefaultInstance()
            val config = RealmConfiguration.Builder()
                    .name("${user.id}.realm")
                    .build()
            return Realm.getInstance(config)
        }

    fun addUser(user: User) {
        users[user.id] = user
    }

    fun saveUsers() {
        val gson = Gson()
        val json = gson.toJson(users)
        Captivate.prefs.edit().putString("users", json).apply()
    }

    fun loadUsers() {
        val gson = Gson()
        val usersJSONString = Captivate.prefs.getString("users", "{}")
        usersJSONString.let {
            val usersJSON = JSONObject(it)
            users.clear()
            // Entries are re-keyed by each parsed item's id rather than by the JSON key.
            usersJSON.keys().forEach { key ->
                val item = gson.fromJson(usersJSON.getJSONObject(key).toString(), User::class.java)
                users[item.id] = item
            }
        }
    }

    fun deleteUser(id: String, completion: (success: Boolean) -> Unit) {
        if (users.containsKey(id)) {
            // The account is removed and saved only after logout succeeds; current is cleared
            // whichever account was active.
            Instagram.logout {
                if (it) {
                    users.remove(id)
                    current = null
                    saveUsers()
                    completion(true)
                } else {
                    completion(false)
                }

            }
        }
    }

    fun getShowAdmob(): Boolean {
        // Pro always hides ads, whatever the admob flag says.
        return if (isPro) false else Captivate.prefs.getBoolean("admob", false)
    }

    fun getAdmobFreq(): Int {
        return Captivate.prefs.getInt("admobFreq", 3)
    }

    fun getAdmobAdUnit(): String {
        return Captivate.prefs.getString("admobAdUnit", "") ?: ""
    }

    fun getLicenseType(): String {
        // For example, a free user with actionsCount 12 and the default limit of 50 sees "FREE
        // (12/50 actions)".
        return if (isPro && !hasCloud) "PRO (Local only)" else if (isPro && hasCloud) "PRO (with Cloud Service)" else "FREE (${actionsCount}/${actionsLimit} actions)"
    }

    val shouldProcessLists: Boolean get() {
        val hideUnfollow = Captivate.prefs.getBoolean(
            Captivate.instance.getString(R.string.prefsHideUsersThatFollowYouUnfollow), false)
        // True if either hide-followers preference is enabled.
        return Captivate.prefs.getBoolean(Captivate.instance.getString(R.string.prefsHideUsersThatFollowYou), false) || hideUnfollow
    }

    init {
        // Runs on the first access to UserManager, so users is populated before current is read.
        loadUsers()
    }
}
