/*
 * Supplies a ViewPager with three fixed pages and their tab titles: two profile list pages and a
 * contacts page. As the shown page changes, the pager calls setPrimaryItem, and the adapter
 * records that fragment and its position so other code can reach the visible page.
 */
package com.lorvetor.tappandroid

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

class TabsAdapter(fm: FragmentManager): FragmentPagerAdapter(fm)
{
    //region Variables

    val PAGE_COUNT = 3

    var currentFragment: Fragment? = null
    var currentPosition: Int = 0

    //endregion

    //region FragmentPagerAdapter Overrides

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        if (this.currentFragment != obj) {
            this.currentFragment = obj as Fragment
        }
        this.currentPosition = position
        super.setPrimaryItem(container, position, obj)
    }

    override fun getItem(position: Int): Fragment {
        // For position 0 or 1, a profile list is built with the position passed to it. Any higher
        // position gives the contacts list.
        if (position < 2) {
            return ProfileListFragment.newInstance(position)
        }
        else {
            return ContactListFragment.newInstance("", "")
        }
    }

    override fun getCount(): Int {
        return PAGE_COUNT
    }

    override fun getPageTitle(position: Int): CharSequence? {
        if (position == 0) {
            return "Professional"
        }
        else if (position == 1) {
            return "Personal"
        }
        else if (position == 2) {
            return "Contacts"
        }

        // Reached only for positions outside 0 to 2, which a count of 3 keeps the pager from
        // asking for.
        return null
    }

    //endregion
}
