/*
 * Describes one tab's content: an optional app fragment, which is the only mutable field, an
 * optional custom fragment or action, and a success flag.
 */
package app.ralrirel.ui

import androidx.fragment.app.Fragment
import tech.pritafen.ralrirel.android.publicModels.RalrirelTabViewItemCustomFragment
import tech.pritafen.ralrirel.android.publicModels.TabViewItemCustomAction

data class RalrirelAppFrame(
    var ralrirelAppFragment: Fragment? = null,
    val customFragment: RalrirelTabViewItemCustomFragment? = null,
    val customAction: TabViewItemCustomAction? = null,
    val success: Boolean
)
