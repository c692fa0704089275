package tech.pritafen.ralrirel.android.publicModels

import androidx.fragment.app.Fragment

/** A host fragment shown as a tab of the bottom tab view. */
abstract class RalrirelTabViewItemCustomFragment : Fragment() {
    /**
     * Set only through receiveDelegate; null before the tab view hands one over.
     */
    var delegate: RalrirelCustomFragmentDelegate? = null
        private set

    fun receiveDelegate(delegate: RalrirelCustomFragmentDelegate) {
        this.delegate = delegate
    }

    /**
     * Called when the selected tab is selected again, in place of a resume.
     */
    abstract fun onUserTappedActiveTab()
}
