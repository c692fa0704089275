package tech.pritafen.ralrirel.android.customNavigation

/** What the host's tab menu reports to the bottom tab view. */
interface RalrirelTabViewDelegate {
    fun reportSafeArea(safeAreaTop: Int)
    /**
     * Returns false for a custom-action tab, and the current page stays showing.
     */
    fun reportSelectedItem(index: Int): Boolean
}
