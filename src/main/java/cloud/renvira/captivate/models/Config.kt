/*
 * App-wide settings: the versioned API base URL, an FCM token kept in Captivate.prefs, and
 * compiled patterns for hashtags, mentions and email addresses.
 */
package cloud.renvira.captivate.models

import cloud.renvira.captivate.Captivate

import java.util.regex.Pattern

object Config {
    private var APP_VERSION = "1.0"
    var SERVER_URL = "https://backend.example/app/android/api/$APP_VERSION"
        private set
    private var PRODUCTION_URL = "https://backend.example/app/android/api"

    /**
     * The token is kept in preferences under fcm_token rather than in a field, and a missing entry
     * reads as an empty string.
     */
    var FCM_TOKEN : String
        get() { return Captivate.prefs.getString("fcm_token", "") ?: "" }
        set(value) { Captivate.prefs.edit().putString("fcm_token", value).apply() }

    init {
        APP_VERSION = "1.0"
        PRODUCTION_URL = "https://backend.example/app/android/api"
        // The base path and version are joined with a slash, giving PRODUCTION_URL + "/1.0".
        SERVER_URL = "$PRODUCTION_URL/$APP_VERSION"
    }

    val HASHTAG_PATTERN: Pattern = Pattern.compile("#([A-Za-z0-9_.-]+)")
    val USERNAME_PATTERN: Pattern = Pattern.compile("@([A-Za-z0-9_.-]+)")
    /**
     * Anchored, so the whole string must match, and it must end in a 2 to 5 letter suffix.
     */
    val EMAIL_PATTERN: Pattern = Pattern.compile("^([a-zA-Z0-9_\\-.]+)@([a-zA-Z0-9_\\-.]+)\\.([a-zA-Z]{2,5})$")
}
