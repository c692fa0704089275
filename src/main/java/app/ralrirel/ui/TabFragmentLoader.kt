/*
 * Runs one tab's app in a frame on its machine, stores the returned fragment in that tab's item,
 * then refreshes the activity's view pager so the tab shows it; any exception on the way is
 * logged, not rethrown.
 */
package app.ralrirel.ui

import android.util.Log

import androidx.viewpager.widget.ViewPager

import tech.pritafen.ralrirel.android.RalrirelMachine
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.views.RalrirelBottomTabViewActivity
import tech.pritafen.ralrirel.ralrirel_android.R

class TabFragmentLoader(
    private val machine: RalrirelMachine,
    private val runInput: RunInput,
    private val tabInput: RalrirelTabViewActivityInput,
    private val tabIndex: Int,
    private val activity: RalrirelBottomTabViewActivity
) {
    suspend fun load() {
        try {
            val output = machine.runInFrame(runInput)
            // Must come before the adapter refresh below so the pager sees the new fragment; an
            // out-of-range tabIndex throws and is logged.
            tabInput.itemList[tabIndex].ralrirelAppFrame.ralrirelAppFragment = output.fragment

            val viewPager = activity.findViewById<ViewPager>(R.id.viewPager)
            // Expects the pager's adapter to be a RalrirelAppPagerAdapter; a missing adapter or
            // another type throws into the catch.
            val adapter = viewPager.adapter as RalrirelAppPagerAdapter

            adapter.inputList = tabInput.itemList
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
            Log.e("BottomTabViewActivity", "processTabsWithError", e)
        }
    }
}
