/*
 * Pairs a tab layout with the items shown as tabs, one per entry.
 */
package app.ralrirel.ui

import tech.pritafen.ralrirel.android.publicModels.TabViewLayout

data class RalrirelTabViewActivityInput(
    val layout: TabViewLayout,
    val itemList: Array<RalrirelTabViewActivityItem>
)
