/*
 * Supplies the four fixed pager pages: discover, search, following and preferences at positions 0
 * to 3, each built fresh in getItem. Any other position yields an empty Fragment, and getCount
 * keeps the pager from asking for one.
 */
package cloud.renvira.captivate.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import cloud.renvira.captivate.fragments.DiscoverFragment
import cloud.renvira.captivate.fragments.FollowingFragment
import cloud.renvira.captivate.fragments.PreferencesFragment
import cloud.renvira.captivate.fragments.SearchFragment

class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
       return when (position) {
           0 -> DiscoverFragment()
           1 -> SearchFragment()
           2 -> FollowingFragment()
           3 -> PreferencesFragment()
           else -> {
               Fragment()
               }
       }
    }

    override fun getCount(): Int {
        return 4
    }
}
