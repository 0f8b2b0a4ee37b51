/*
 * Shows a list of Instagram user profiles in a RecyclerView, tracks a per-user selection flag, and
 * pages users in from following, followers, discover and likers requests. Each fetch method posts
 * listener callbacks through the activity's UI thread, downloads a page, optionally fetches
 * friendship status for every profile through processFriendshipStatus, filters the page by
 * preferences and stored lists, then adds it to users and updates the shared cursor. The fields
 * users, nextMaxID, moreAvailable and autoLoadThreshold are shared by all fetch methods. Every
 * selection change ends with updateQuickSelectBar so the listener sees current counts.
 */
package cloud.renvira.captivate.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import cloud.renvira.captivate.Captivate
import cloud.renvira.captivate.R
import cloud.renvira.captivate.activities.CaptivateActivity
import cloud.renvira.captivate.activities.UserProfile
import cloud.renvira.captivate.models.BlacklistUser
import cloud.renvira.captivate.models.FollowedUser
import cloud.renvira.captivate.models.IGUserProfile
import cloud.renvira.captivate.models.Instagram
import cloud.renvira.captivate.models.UserManager
import cloud.renvira.captivate.models.WhitelistUser

/**
 * UserListAdapter is a recycler adapter for a list of Instagram users, bound to the activity
 * within which it is being used. It provides user selection and fetching from Instagram as well as
 * filtering of the source dataset.
 */
 class UserListAdapter() : RecyclerView.Adapter<UserFeedCell>() {
    /**
     * Assigned only by the secondary constructor; after the no-argument constructor, any binding,
     * fetch or filter call reads it before assignment and throws.
     */
    lateinit var activity: CaptivateActivity
    /**
     * Paging cursor sent with the next request: reset to empty on refresh and replaced by
     * result.nextMaxId after each successful page. Following, followers and discover all use this
     * one field, so switching feeds needs refresh = true.
     */
    var nextMaxID: String = ""
    /**
     * When false, the paged fetch methods report onFetchStop and return without a request until a
     * refresh sets it back to true.
     */
    var moreAvailable = true
    /**
     * When above zero, paged fetches keep requesting pages until users holds at least this many,
     * then crop to exactly this many and set it back to 0.
     */
    var autoLoadThreshold = 0
    var users: ArrayList<IGUserProfile> = ArrayList()
        set(value) {
            field = value
            // While auto-loading, reassigning the list does not notify; each fetch path calls
            // notifyDataSetChanged itself after a page is added.
            if (autoLoadThreshold == 0) {
                notifyDataSetChanged()
            }
        }
    /**
     * Positions tapped while isSelectingSegment is true; the second tap closes the segment.
     */
    var selectedRangeIndexes: ArrayList<Int> = ArrayList()
    var isSelectingSegment = false
    var listener: Listener? = null

    constructor(activity: CaptivateActivity) : this() {
        this.activity = activity
    }

    override fun getItemCount(): Int {
        // Runs whenever RecyclerView asks for the count, so the listener's counts follow every
        // layout pass.
        updateQuickSelectBar()
        return users.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserFeedCell =
            UserFeedCell(LayoutInflater.from(parent.context).inflate(R.layout.user_feed_cell, parent, false))

    override fun onBindViewHolder(holder: UserFeedCell, position: Int) {
        when (holder.itemViewType) {
            0 -> return
            // Positions outside the current list bind nothing.
            1 -> if (users.indices.contains(position)) {
                val user = users[position]
                holder.populate(user)
                holder.itemView.apply {
                    // A long press opens UserProfile for this user, passing its pk as the "userID"
                    // extra, and consumes the event by returning true.
                    findViewById<AppCompatImageView>(R.id.image).setOnLongClickListener {
                        activity.startActivity(Intent(activity, UserProfile::class.java).apply {
                            putExtra("userID", user.pk)
                        })
                        true
                    }

                    // A tap toggles only this user. In segment mode it also records the position
                    // captured at bind time.
                    findViewById<AppCompatImageView>(R.id.image).setOnClickListener {
                        user.isSelected = !user.isSelected
                        holder.populate(user)
                        updateQuickSelectBar()
                        if (isSelectingSegment) {
                            selectedRangeIndexes.add(position)
                            if (selectedRangeIndexes.size == 2) {
                                isSelectingSegment = false
                                selectedRangeIndexes.sort()
                                val lowerBound = selectedRangeIndexes.first()
                                val upperBound = selectedRangeIndexes.last()
                                // The range stops before upperBound. Example: taps at 7 and then 3
                                // sort to [3, 7], so users 3 to 6 are set selected, while user 7
                                // keeps the state its own tap gave it. Tapping one position twice
                                // gives [5, 5], an empty loop, and user 5 toggled twice.
                                for (i in lowerBound until upperBound) {
                                    users[i].isSelected = true
                                }
                                notifyDataSetChanged()
                                updateQuickSelectBar()
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Every position gets type 1 while the list has users, so type 0 is used only for an empty
     * list.
     */
    override fun getItemViewType(position: Int): Int = if (users.isNotEmpty()) 1 else 0

    fun updateQuickSelectBar() {
        // Reports the selected count and the total loaded count.
        listener?.updateQuickSelectBar(users.filter { it.isSelected }.size, users.size)
    }

    fun selectAll() {
        users.forEach { it.isSelected = true }
        notifyDataSetChanged()
        updateQuickSelectBar()
    }

    fun deselectAll() {
        users.forEach { it.isSelected = false }
        notifyDataSetChanged()
        updateQuickSelectBar()
    }

    fun invertSelection() {
        users.forEach { it.isSelected = !it.isSelected }
        notifyDataSetChanged()
        updateQuickSelectBar()
    }

    //crop all non selected users from dataset
    fun cropSelection() {
        // Drops every unselected user, so the list keeps only the current selection and then
        // reports the new counts.
        users.removeAll(users.filter { !it.isSelected })
        notifyDataSetChanged()
        updateQuickSelectBar()
    }

    /**
     * Arms segment mode; the next two image taps in onBindViewHolder define the range and turn the
     * mode off again.
     */
    fun selectSegment() {
        isSelectingSegment = true
        selectedRangeIndexes.clear()
    }

    fun selectNonFollowing() {

        fun selectTheUsers() {
            // Assigns rather than adds, so users that follow back are deselected.
            users.forEach { it.isSelected = !it.friendship_status.followedBy }
            notifyDataSetChanged()
            updateQuickSelectBar()
        }

        // When lists are processed, friendship status was already fetched while loading, so it can
        // be used directly; otherwise it is fetched first and the enriched list replaces users.
        if (UserManager.shouldProcessLists) {
            selectTheUsers()
            return
        }

        processFriendshipStatus(users) { friendshipUsers ->
            users = friendshipUsers
            selectTheUsers()
        }
    }

    fun selectUsersWithoutPhoto() {
        // Selects users with an anonymous profile picture and deselects all others.
        users.forEach { it.isSelected = it.has_anonymous_profile_picture }
        notifyDataSetChanged()
        updateQuickSelectBar()
    }

    /**
     * Requests the following list of userID one page at a time; call it again without refresh to
     * get the next page.
     */
    fun fetchFollowing(userID: String, refresh: Boolean = false) {
        activity.runOnUiThread { listener?.onFetchStart() }

        if (refresh) {
            moreAvailable = true
            nextMaxID = ""
            activity.runOnUiThread { users.clear(); notifyDataSetChanged() }
        }

        if (!moreAvailable) {
            activity.runOnUiThread {
                listener?.onFetchStop()
            }
            return
        }

        Instagram.downloadFollowingForUserID(userID, nextMaxID) { success, result ->
            activity.runOnUiThread {
                listener?.onFetchStop()

                if (success) {

                    fun addUsersToList(usersToAdd: ArrayList<IGUserProfile>) {

                        // For the logged-in user's own following list, the unfollow filters apply;
                        // for anyone else's list, the follow filters apply.
                        users.addAll(if (UserManager.current?.id == userID) {
                            filterUnfollow(usersToAdd)
                        }
                        else {
                            filterFollow(usersToAdd)
                        })

                        nextMaxID = result.nextMaxId
                        moreAvailable = result.more_available

                        // Example with threshold 100: a first page that filters down to 40 users
                        // triggers another request; if the list reaches 120 after the third page,
                        // it is cut to the first 100 and the threshold returns to 0.
                        if (autoLoadThreshold > 0) {
                            if (users.size < autoLoadThreshold) {
                                fetchFollowing(userID, false)
                            } else {
                                // crop to autoload size
                                users = ArrayList(users.subList(0, autoLoadThreshold))
                                autoLoadThreshold = 0
                            }
                        }

                        notifyDataSetChanged()
                    }

                    // Friendship status is fetched per profile before filtering, so filters that
                    // read friendship_status.followedBy see fresh values.
                    if (UserManager.shouldProcessLists) {
                        processFriendshipStatus(result.users) { friendshipUsers ->
                            addUsersToList(friendshipUsers)
                        }
                    } else {
                        addUsersToList(result.users)
                    }

                } else {
                    listener?.onFetchError()
                    listener?.onFetchStop()
                }
            }
        }
    }

    /**
     * Same paging and auto-load flow as fetchFollowing, but every page goes through the follow
     * filters.
     */
    fun fetchFollowers(userID: String, refresh: Boolean = false) {
        activity.runOnUiThread { listener?.onFetchStart() }

        if (refresh) {
            moreAvailable = true
            nextMaxID = ""
            activity.runOnUiThread { users.clear(); notifyDataSetChanged() }
        }

        if (!moreAvailable) {
            activity.runOnUiThread {
                listener?.onFetchStop()
            }
            return
        }

        Instagram.downloadFollowersForUserID(userID, nextMaxID) { success, result ->
            activity.runOnUiThread {
                listener?.onFetchStop()

                if (success) {

                    fun addUsersToList(usersToAdd: ArrayList<IGUserProfile>) {

                        users.addAll(filterFollow(usersToAdd))

                        nextMaxID = result.nextMaxId
                        moreAvailable = result.more_available

                        if (autoLoadThreshold > 0) {
                            if (users.size < autoLoadThreshold) {
                                fetchFollowers(userID, false)
                            } else {
                                // crop to autoload size
                                users = ArrayList(users.subList(0, autoLoadThreshold))
                                autoLoadThreshold = 0
                            }
                        }

                        notifyDataSetChanged()
                    }

                    if (UserManager.shouldProcessLists) {
                        processFriendshipStatus(result.users) { friendshipUsers ->
                            addUsersToList(friendshipUsers)
                        }
                    } else {
                        addUsersToList(result.users)
                    }
                } else {
                    listener?.onFetchError()
                }
            }
        }
    }

    /**
     * Same paging and auto-load flow for the discover feed, followed by a removal of duplicates
     * across the whole list.
     */
    fun fetchDiscover(refresh: Boolean = false) {
        activity.runOnUiThread { listener?.onFetchStart() }

        if (refresh) {
            moreAvailable = true
            nextMaxID = ""
            activity.runOnUiThread { users.clear(); notifyDataSetChanged() }
        }

        if (!moreAvailable) {
            activity.runOnUiThread {
                listener?.onFetchStop()
            }
            return
        }

        Instagram.downloadDiscoverFeed(nextMaxID) { success, result ->
            activity.runOnUiThread {
                listener?.onFetchStop()

                if (success) {

                    fun addUsersToList(usersToAdd: ArrayList<IGUserProfile>) {

                        users.addAll(filterFollow(usersToAdd))

                        // remove duplicates
                        val processed = HashSet<String>()
                        // HashSet.add returns false for a pk it already holds, so only the first
                        // user with each pk is kept: pks A, B, A, C become A, B, C.
                        users = ArrayList(users.filter { processed.add(it.pk) })

                        nextMaxID = result.nextMaxId
                        moreAvailable = result.more_available

                        if (autoLoadThreshold > 0) {
                            if (users.size < autoLoadThreshold) {
                                fetchDiscover(false)
                            } else {
                                // crop to autoload size
                                users = ArrayList(users.subList(0, autoLoadThreshold))
                                autoLoadThreshold = 0
                            }
                        }

                        notifyDataSetChanged()
                    }

                    if (UserManager.shouldProcessLists) {
                        processFriendshipStatus(result.users) { friendshipUsers ->
                            addUsersToList(friendshipUsers)
                        }
                    } else {
                        addUsersToList(result.users)
                    }

                } else {
                    listener?.onFetchError()
                }
            }
        }
    }

    /**
     * Makes one request without a cursor and replaces users instead of appending, so any earlier
     * list is discarded.
     */
    fun fetchLikers(postID: String) {
        activity.runOnUiThread { listener?.onFetchStart() }

        Instagram.downloadLikersForPostID(postID) { success, result ->
            activity.runOnUiThread {
                listener?.onFetchStop()

                if (success) {

                    fun addUsersToList(usersToAdd: ArrayList<IGUserProfile>) {
                        // Through the users setter, this assignment notifies only when no
                        // auto-load is pending.
                        users = filterFollow(usersToAdd)

                        if (autoLoadThreshold > 0) {
                            if (users.size < autoLoadThreshold) {
                                // Asking again would give the same single page, so all likers stay
                                autoLoadThreshold = 0
                            } else {
                                // crop to autoload size
                                users = ArrayList(users.subList(0, autoLoadThreshold))
                                autoLoadThreshold = 0
                            }
                        }

                        notifyDataSetChanged()
                    }

                    if (UserManager.shouldProcessLists) {
                        processFriendshipStatus(result.users) { friendshipUsers ->
                            addUsersToList(friendshipUsers)
                        }
                    } else {
                        addUsersToList(result.users)
                    }

                } else {
                    listener?.onFetchError()
                }
            }
        }
    }

    fun removeSuccessfulUserIDs(userIDs: ArrayList<String>?) {
        // A null list leaves the data unchanged; otherwise every user whose pk appears in userIDs
        // is removed.
        userIDs ?: return
        users.removeAll(users.filter { userIDs.contains(it.pk) })
        notifyDataSetChanged()
        updateQuickSelectBar()
    }

    /**
     * Filters the given list in place and returns the same instance, so the caller's list is
     * changed too. Each preference defaults to false, so nothing is hidden unless the preference
     * is set. The last step always runs and removes users whose pk is a key of UserManager.users.
     */
    fun filterFollow(results: ArrayList<IGUserProfile>): ArrayList<IGUserProfile> = results.apply {
        Captivate.prefs.apply {
            if (getBoolean(activity.getString(R.string.prefsHideUsersAlreadyFollowed), false)) {
                results.filterAlreadyFollowed()
            }
            if (getBoolean(activity.getString(R.string.prefsHideUsersThatFollowYou), false)) {
                results.filterFollowers()
            }
            if (getBoolean(activity.getString(R.string.prefsHidePrivateProfiles), false)) {
                results.filterPrivate()
            }
            if (getBoolean(activity.getString(R.string.prefsHideBlacklistedUsers), false)) {
                results.filterBlacklisted()
            }
        }

        results.removeAll(results.filter {
            UserManager.users.keys.contains(it.pk) //remove users whose IDs are keys in UserManager.users
        })
    }

    /**
     * Filters the given list in place and returns the same instance. Only the two unfollow
     * preferences apply here, and neither the UserManager.users step nor the blacklist step runs.
     */
    fun filterUnfollow(results: ArrayList<IGUserProfile>): ArrayList<IGUserProfile> = results.apply {
        Captivate.prefs.apply {
            if (getBoolean(activity.getString(R.string.prefsHideUsersThatFollowYouUnfollow), false)) {
                results.filterFollowers()
            }
            if (getBoolean(activity.getString(R.string.prefsHideWhitelistedUsersUnfollow), false)) {
                results.filterWhitelisted()
            }
        }
    }

    /**
     * One status request is made per profile. With an empty list, no request is sent and
     * completion gets the empty list at once.
     */
    fun processFriendshipStatus(profiles: ArrayList<IGUserProfile>, completion:(ArrayList<IGUserProfile>)->Unit) {

        activity.runOnUiThread {
            listener?.onProcessingStart()
        }

        // Holds only profiles whose request succeeded; completion fires when every profile has
        // succeeded, whatever order the responses arrive in.
        val processed = ArrayList<IGUserProfile>()
        // After any failure, processed can never reach profiles.size, so completion runs at most
        // once per call.
        var failed = false
        // forEach over an empty list does nothing, so this line is the only completion in that
        // case.
        if (profiles.isEmpty()) activity.runOnUiThread { completion.invoke(processed); listener?.onProcessingEnd() }
        profiles.forEach { profile ->
            Instagram.friendshipStatus(profile.pk) { success, friendshipStatus ->
                activity.runOnUiThread {
                    if (success && friendshipStatus != null) {
                        // Reported before the add, so with 5 profiles the updates run from 0 of 5
                        // to 4 of 5.
                        listener?.onProcessingUpdate(processed.size, profiles.size)
                        profile.friendship_status = friendshipStatus
                        processed.add(profile)
                        if (processed.size == profiles.size) {
                            completion.invoke(processed)
                            listener?.onProcessingEnd()
                        }
                    } else if (!failed) {
                        //send back an empty list on the first failure only
                        failed = true
                        completion.invoke(arrayListOf())
                        listener?.onProcessingEnd()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Each extension filter removes matching users from the receiver in place and returns
         * nothing.
         */
        fun ArrayList<IGUserProfile>.filterPrivate() {
            removeAll(filter {
                it.is_private
            })
        }

        fun ArrayList<IGUserProfile>.filterFollowers() {
            removeAll(filter {
                it.friendship_status.followedBy
            })
        }

        fun ArrayList<IGUserProfile>.filterAlreadyFollowed() {
            // Reads every FollowedUser row from the current user's Realm and keeps only their ids;
            // each pk is then searched in this list.
            val alreadyFollowed = ArrayList(UserManager.currentUserRealm.where(FollowedUser::class.java).findAll()).map { it.getId() }
            removeAll(filter {
                alreadyFollowed.contains(it.pk) //remove already followed users
            })
        }

        fun ArrayList<IGUserProfile>.filterBlacklisted() {
            val blacklisted = ArrayList(UserManager.currentUserRealm.where(BlacklistUser::class.java).findAll()).map { it.getId() }
            removeAll(filter {
                blacklisted.contains(it.pk) //remove blacklisted
            })
        }

        fun ArrayList<IGUserProfile>.filterWhitelisted() {
            // Same pattern as the blacklist filter, but reads WhitelistUser rows and their id
            // property.
            val whitelisted = ArrayList(UserManager.currentUserRealm.where(WhitelistUser::class.java).findAll()).map { it.id }
            removeAll(filter {
                whitelisted.contains(it.pk) //remove whitelisted
            })
        }
    }

    /**
     * Only updateQuickSelectBar must be implemented; the other callbacks default to empty bodies,
     * and onFetchError defaults its message to an empty string.
     */
    interface Listener {
        fun updateQuickSelectBar(selected: Int, loaded: Int)
        fun onProcessingStart() {}
        fun onProcessingUpdate(completed: Int, total: Int) {}
        fun onProcessingEnd() {}
        fun onFetchStart() {}
        fun onFetchError(error: String = "") {}
        fun onFetchStop() {}
    }
}
