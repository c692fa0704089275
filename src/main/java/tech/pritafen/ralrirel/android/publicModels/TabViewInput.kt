/*
 * The tabs and layout of a bottom tab view, with optional intent flags.
 */
package tech.pritafen.ralrirel.android.publicModels

data class TabViewInput(
    val tabViewItemList: List<TabViewItem>,
    val tabViewLayout: TabViewLayout,
    val intentFlags: Int? = null
)
