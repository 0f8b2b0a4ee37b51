/*
 * Application subclass that sets up app-wide state at startup: default preferences, Realm, a
 * cookie jar persisted to shared preferences, and an OkHttp client that uses that jar. All of
 * these live in companion lateinit fields, so they must not be read before onCreate runs. Startup
 * then calls CaptivateCloud with the current user and the stored actions count.
 */
package cloud.renvira.captivate

import android.app.Application
import android.preference.PreferenceManager
import android.content.SharedPreferences

import cloud.renvira.captivate.models.CaptivateCloud
import cloud.renvira.captivate.models.Instagram
import cloud.renvira.captivate.models.UserManager

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor

import io.realm.Realm

import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * <p>
 *     Main application class
 * </p>
 * This class manages all the required global variables in the app.
 */
class Captivate : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        Realm.init(applicationContext)

        cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(applicationContext))
        // The client is built from the same jar the cookie helpers read, so cookies it stores are
        // visible to them and survive restarts.
        httpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .build()


        CaptivateCloud.register(UserManager.current) {

        }

        CaptivateCloud.updateActionsCount(UserManager.actionsCount) {success, count ->
            if(success && count > UserManager.actionsCount) {
                UserManager.actionsCount = count
            }
        }
    }

    companion object {
        lateinit var instance: Captivate
        lateinit var prefs: SharedPreferences
        lateinit var cookieJar: PersistentCookieJar
        lateinit var httpClient: OkHttpClient


        fun getCookie(name: String): String {
            // A name with no matching cookie yields "".
            val cookies = cookieJar.loadForRequest(HttpUrl.get(Instagram.URL_LOGIN))
            val cookie = cookies.firstOrNull { cookie -> cookie.name() == name }
            return cookie?.value() ?: ""
        }

        fun getCookies(): JSONArray {
            val cookies = cookieJar.loadForRequest(HttpUrl.get(Instagram.URL_LOGIN))
            val result = JSONArray()
            // Each cookie becomes its own one-key object, e.g. [{"a":"1"},{"b":"2"}].
            cookies.forEach { cookie ->
                result.put(JSONObject(mapOf(cookie.name() to cookie.value())))
            }
            return result
        }

        fun clearCookies() {
            cookieJar.clear()
        }
    }

}
