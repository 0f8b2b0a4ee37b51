/*
 * Builds a local statistics screen from the current user's LogItem records held in Realm. onCreate
 * takes two cutoffs relative to the moment it runs, one day ago and one hour ago. It queries the
 * records newer than each cutoff and all records, and counts each action code and each failed
 * record. The counts fill nine action tiles and three failure tiles, all sharing the same child
 * ids. The work happens once at creation, so the figures stay fixed while the screen is open.
 */
package cloud.renvira.captivate.activities

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import cloud.renvira.captivate.R
import cloud.renvira.captivate.extensions.toKstring
import cloud.renvira.captivate.models.LogItem
import cloud.renvira.captivate.models.UserManager

import java.util.Calendar

/**
 * Activity whose whole behaviour lies in onCreate; the list fields are public and hold data only
 * after onCreate has run.
 */
class Stats : CaptivateActivity() {

    /**
     * Action codes of records dated strictly after the one-hour cutoff, in query order; empty
     * before onCreate.
     */
    var lastHourLog: List<Int> = listOf()
    var lastDayLog: List<Int> = listOf()
    var overallLog: List<Int> = listOf()
    var rejectedLog: List<Int> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stats)
        title = "Local Statistics"
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val realm = UserManager.currentUserRealm

        // Each cutoff uses its own Calendar instance, so the two adjustments don't stack; stepping
        // DATE back one gives the same clock time yesterday, e.g. 10:30 today becomes 10:30
        // yesterday.
        val dayAgo = Calendar.getInstance()
        dayAgo.add(Calendar.DATE, -1)
        val lastDay = dayAgo.time


        val hourAgo = Calendar.getInstance()
        // Stepping HOUR_OF_DAY back one also rolls the date over at midnight, e.g. 00:20 becomes
        // 23:20 the previous day.
        hourAgo.add(Calendar.HOUR_OF_DAY, -1)
        val lastHour = hourAgo.time


        // greaterThan is strict, so a record dated exactly at the cutoff is left out; mapping to
        // plain Ints lets the tile counts below run on ordinary lists.
        lastHourLog = realm.where(LogItem::class.java).greaterThan("date", lastHour).findAll().map {
            it.action
        }
        lastDayLog = realm.where(LogItem::class.java).greaterThan("date", lastDay).findAll().map { it.action }
        // No date filter, so this holds every record of the current user's realm, the two windows
        // included.
        overallLog = realm.where(LogItem::class.java).findAll().map { it.action }

        // state 3 marks a failed action
        val lastHourRejected = realm.where(LogItem::class.java).greaterThan("date", lastHour).findAll().filter {
            // Failures are counted by separate queries, filtered in Kotlin after findAll, and the
            // action lists above ignore state, so a failed follow counts both in its window's
            // Follows tile and in the matching failure tile.
            it.state == 3
        }.size
        val lastDayRejected = realm.where(LogItem::class.java).greaterThan("date", lastDay).findAll().filter {
            it.state == 3
        }.size
        val overallRejected = realm.where(LogItem::class.java).findAll().filter {
            it.state == 3
        }.size


        // action codes: 0 follow, 1 unfollow, 2 like
        val lastHourFollowsView = findViewById<View>(R.id.lastHourFollows)
        // Every tile exposes number, icon and label children, so lookups are scoped to the tile
        // view; count picks one code, e.g. a log of [0, 2, 0, 1] shows 2 follows. The Follows tile
        // keeps the icon its layout supplies.
        lastHourFollowsView.findViewById<TextView>(R.id.number).text = lastHourLog.count { it == 0 }.toKstring()
        lastHourFollowsView.findViewById<TextView>(R.id.label).text = "Follows"

        val lastHourUnfollowsView = findViewById<View>(R.id.lastHourUnfollows)
        lastHourUnfollowsView.findViewById<TextView>(R.id.number).text = lastHourLog.count { it == 1 }.toKstring()
        // Unfollow and Like tiles swap in their own icon, since the tile layout is reused for
        // every action.
        lastHourUnfollowsView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_clear)
        lastHourUnfollowsView.findViewById<TextView>(R.id.label).text = "Unfollows"

        val lastHourLikesView = findViewById<View>(R.id.lastHourLikes)
        lastHourLikesView.findViewById<TextView>(R.id.number).text = lastHourLog.count { it == 2 }.toKstring()
        lastHourLikesView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_like_off)
        lastHourLikesView.findViewById<TextView>(R.id.label).text = "Likes"


        // Same three tiles as the hour block, counted from the one-day list.
        val lastDayFollowsView = findViewById<View>(R.id.lastDayFollows)
        lastDayFollowsView.findViewById<TextView>(R.id.number).text = lastDayLog.count { it == 0 }.toKstring()
        lastDayFollowsView.findViewById<TextView>(R.id.label).text = "Follows"

        val lastDayUnfollowsView = findViewById<View>(R.id.lastDayUnfollows)
        lastDayUnfollowsView.findViewById<TextView>(R.id.number).text = lastDayLog.count { it == 1 }.toKstring()
        lastDayUnfollowsView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_clear)
        lastDayUnfollowsView.findViewById<TextView>(R.id.label).text = "Unfollows"

        val lastDayLikesView = findViewById<View>(R.id.lastDayLikes)
        lastDayLikesView.findViewById<TextView>(R.id.number).text = lastDayLog.count { it == 2 }.toKstring()
        lastDayLikesView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_like_off)
        lastDayLikesView.findViewById<TextView>(R.id.label).text = "Likes"


        // Same three tiles again, counted from the list of all records.
        val overallFollowsView = findViewById<View>(R.id.overallFollows)
        overallFollowsView.findViewById<TextView>(R.id.number).text = overallLog.count { it == 0 }.toKstring()
        overallFollowsView.findViewById<TextView>(R.id.label).text = "Follows"

        val overallUnfollowsView = findViewById<View>(R.id.overallUnfollows)
        overallUnfollowsView.findViewById<TextView>(R.id.number).text = overallLog.count { it == 1 }.toKstring()
        overallUnfollowsView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_clear)
        overallUnfollowsView.findViewById<TextView>(R.id.label).text = "Unfollows"

        val overallLikesView = findViewById<View>(R.id.overallLikes)
        overallLikesView.findViewById<TextView>(R.id.number).text = overallLog.count { it == 2 }.toKstring()
        overallLikesView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_like_off)
        overallLikesView.findViewById<TextView>(R.id.label).text = "Likes"


        val lastHourFailed = findViewById<View>(R.id.lastHourFailed)
        // Failure counts are already plain Ints from size, shown with toString instead of
        // toKstring.
        lastHourFailed.findViewById<TextView>(R.id.number).text = lastHourRejected.toString()
        lastHourFailed.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_alert)
        // The red tint goes on the icon's background rather than the image, with the colour
        // resolved through the tile's own context.
        lastHourFailed.findViewById<ImageView>(R.id.icon).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(lastHourFailed.context, R.color.colorRed))
        lastHourFailed.findViewById<TextView>(R.id.label).text = "Last hour"

        val lastDayFailed = findViewById<View>(R.id.lastDayFailed)
        lastDayFailed.findViewById<TextView>(R.id.number).text = lastDayRejected.toString()
        lastDayFailed.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_alert)
        lastDayFailed.findViewById<ImageView>(R.id.icon).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(lastDayFailed.context, R.color.colorRed))
        lastDayFailed.findViewById<TextView>(R.id.label).text = "Last day"

        val overallFailed = findViewById<View>(R.id.overallFailed)
        overallFailed.findViewById<TextView>(R.id.number).text = overallRejected.toString()
        overallFailed.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_alert)
        overallFailed.findViewById<ImageView>(R.id.icon).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(overallFailed.context, R.color.colorRed))
        overallFailed.findViewById<TextView>(R.id.label).text = "Overall"
    }
}
