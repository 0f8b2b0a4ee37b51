/*
 * Wraps one media item's JSON text, parsed once at construction, and exposes its fields as getters
 * that re-read the parsed object on every access. Text that fails to parse, including the default
 * empty string, leaves jsonObject null, so every getter falls back to "", 0, false or a default
 * profile. The URL and size getters look at the first carousel entry if there is one, and
 * otherwise at the item itself, and compare candidates by width times height.
 */
package cloud.renvira.captivate.models

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class IGMediaItem(json: String = "") {
    /**
     * Only JSONException is caught, so malformed text does not throw and null leads every getter
     * to its default.
     */
    private var jsonObject: JSONObject? = try {
        JSONObject(json)
    } catch (e: JSONException) {
        null
    }

    val pk: String get() = jsonObject?.optString("pk") ?: ""
    val id: String get() = jsonObject?.optString("id") ?: ""
    val code: String get() = jsonObject?.optString("code") ?: ""
    val takenAt: Int get() = jsonObject?.optInt("taken_at") ?: 0
    /**
     * Gives an empty string when caption is absent or JSON null. Only its text field is read.
     */
    val caption: String get() = jsonObject?.optJSONObject("caption")?.optString("text") ?: ""
    /**
     * optString turns a nested user object back into JSON text, which IGUserProfile parses again.
     * A missing user gives "", and so a profile with default values. A new profile is built on
     * each read.
     */
    val user: IGUserProfile get() = IGUserProfile(jsonObject?.optString("user") ?: "")
    val hasLiked: Boolean get() = jsonObject?.optBoolean("has_liked") ?: false

    val imageURL: String get() {
        // Only the first carousel entry is used. When carousel_media is absent or empty, the
        // item's own image_versions2 is read instead.
        val carouselItem = jsonObject?.optJSONArray("carousel_media")?.optJSONObject(0)
        val baseJson = carouselItem ?: jsonObject

        val jsonArray: JSONArray? = baseJson?.optJSONObject("image_versions2")?.optJSONArray("candidates")
        var maxPixels = 0
        var bestUrl = ""
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val candidate = jsonArray.optJSONObject(i)
                val width = candidate.optInt("width")
                val height = candidate.optInt("height")
                val pixels = width * height
                // The strict comparison keeps the earlier candidate on a tie. If every area is 0,
                // bestUrl stays empty. Example: 640x800 (512,000) followed by 1080x1350
                // (1,458,000) returns the second URL.
                if (pixels > maxPixels) {
                    maxPixels = pixels
                    bestUrl = candidate.optString("url")
                }
            }
        }
        return bestUrl
    }

    val thumbURL: String get() {
        val carouselItem = jsonObject?.optJSONArray("carousel_media")?.optJSONObject(0)
        val baseJson = carouselItem ?: jsonObject

        val jsonArray: JSONArray? = baseJson?.optJSONObject("image_versions2")?.optJSONArray("candidates")
        // The start value is an upper limit, so only an area below 1,166,400 can be picked. A list
        // holding only 1080x1350 returns "". Example: 640x640 (409,600) followed by 150x150
        // (22,500) returns the 150x150 URL.
        var minPixels = 1080 * 1080
        var bestUrl = ""
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val candidate = jsonArray.optJSONObject(i)
                val width = candidate.optInt("width")
                val height = candidate.optInt("height")
                val pixels = width * height
                if (pixels < minPixels) {
                    minPixels = pixels
                    bestUrl = candidate.optString("url")
                }
            }
        }
        return bestUrl
    }

    val videoURL: String get() {
        val carouselItem = jsonObject?.optJSONArray("carousel_media")?.optJSONObject(0)
        val baseJson = carouselItem ?: jsonObject

        // Same largest-area rule as imageURL, but applied to "video_versions", which sits
        // directly on the item or first carousel entry.
        val jsonArray: JSONArray? = baseJson?.optJSONArray("video_versions")
        var maxPixels = 0
        var bestUrl = ""
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val candidate = jsonArray.optJSONObject(i)
                val width = candidate.optInt("width")
                val height = candidate.optInt("height")
                val pixels = width * height
                if (pixels > maxPixels) {
                    maxPixels = pixels
                    bestUrl = candidate.optString("url")
                }
            }
        }
        return bestUrl
    }

    /**
     * Uses the same selection as imageURL, so the size matches that URL. Returns (0, 0) when
     * there is none.
     */
    val imageSize: Pair<Int, Int> get() {
        val carouselItem = jsonObject?.optJSONArray("carousel_media")?.optJSONObject(0)
        val baseJson = carouselItem ?: jsonObject

        val jsonArray: JSONArray? = baseJson?.optJSONObject("image_versions2")?.optJSONArray("candidates")
        var maxPixels = 0
        var bestWidth = 0
        var bestHeight = 0
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val candidate = jsonArray.optJSONObject(i)
                val width = candidate.optInt("width")
                val height = candidate.optInt("height")
                val pixels = width * height
                // This uses the same strict test as imageURL, so ties resolve to the same
                // candidate.
                if (pixels > maxPixels) {
                    maxPixels = pixels
                    bestWidth = width
                    bestHeight = height
                }
            }
        }
        return Pair(bestWidth, bestHeight)
    }

    val commentCount: Int get() = jsonObject?.optInt("comment_count") ?: 0
    val likeCount: Int get() = jsonObject?.optInt("like_count") ?: 0

    /**
     * This is a UI flag only. It is never read from the JSON.
     */
    var isSelected: Boolean = false

    // Locally tracked like state
    var tempHasLiked: Boolean = false
    /**
     * Starts at 0 and false, not at likeCount or hasLiked. Nothing here copies the
     * parsed values in.
     */
    var tempLikeCount: Int = 0
}
