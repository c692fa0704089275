/*
 * The host's tab menu UI, used to lay out the bottom tab view.
 */
package tech.pritafen.ralrirel.android.publicModels

import tech.pritafen.ralrirel.android.customNavigation.RalrirelCustomAbstractTabUI

data class TabViewLayout(
    val menuFragment: RalrirelCustomAbstractTabUI
)
