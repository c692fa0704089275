/*
 * Feeds tab fragments to a ViewPager from inputList, with only the visible page resumed.
 */
package app.ralrirel.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class RalrirelAppPagerAdapter(
    fm: FragmentManager,
    var inputList: Array<RalrirelTabViewActivityItem>
): FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Prefers the app fragment, then the custom fragment, and builds a new EmptyFragment when both
     * are null.
     */
    override fun getItem(position: Int): Fragment {
        val ralrirelAppFrame = this.inputList[position].ralrirelAppFrame
        return ralrirelAppFrame.ralrirelAppFragment ?: ralrirelAppFrame.customFragment ?: EmptyFragment()
    }

    override fun getCount(): Int {
        return this.inputList.size
    }

    /**
     * Loader fragments report POSITION_NONE, so notifyDataSetChanged drops and re-fetches them,
     * while every other fragment keeps its place.
     */
    override fun getItemPosition(`object`: Any): Int {
        return if (`object` is RalrirelAppLoaderFragment) {
            POSITION_NONE;
        } else {
            POSITION_UNCHANGED;
        }   }
}
