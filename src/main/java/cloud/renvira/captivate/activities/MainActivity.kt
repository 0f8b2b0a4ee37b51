package cloud.renvira.captivate.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import cloud.renvira.captivate.NonScrollableViewPager
import cloud.renvira.captivate.R
import cloud.renvira.captivate.adapters.PagerAdapter
import cloud.renvira.captivate.models.UserManager
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The four pages (Discover, Search, Following, Preferences), switched by the bottom navigation.
 * The pages are only created while an account is current.
 */
class MainActivity : CaptivateActivity() {

    lateinit var pager: NonScrollableViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        pager = findViewById(R.id.pager)
        // Every page stays alive, so switching pages keeps each page's list and selection.
        pager.offscreenPageLimit = 3

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener { item ->
            // The order matches PagerAdapter's positions.
            pager.setCurrentItem(when (item.itemId) {
                R.id.navigation_search -> 1
                R.id.navigation_following -> 2
                R.id.navigation_preferences -> 3
                else -> 0
            }, false)
            title = item.title
            true
        }

        if (UserManager.current == null) {
            showAccounts()
        } else {
            refreshPages()
        }
    }

    /**
     * AccountsActivity answers 999 after a login, so the pages are made anew for that account.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ACCOUNTS_REQUEST && (resultCode == 999 || pager.adapter == null)) {
            refreshPages()
        }
    }

    private fun refreshPages() {
        pager.adapter = PagerAdapter(supportFragmentManager)
    }

    private fun showAccounts() {
        val intent = Intent(this, AccountsActivity::class.java)
        intent.putExtra("is_modal", true)
        startActivityForResult(intent, ACCOUNTS_REQUEST)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.add(Menu.NONE, ACCOUNTS_ITEM, Menu.NONE, "Accounts")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == ACCOUNTS_ITEM) {
            showAccounts()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val ACCOUNTS_REQUEST = 1000
        const val ACCOUNTS_ITEM = 1001
    }
}
