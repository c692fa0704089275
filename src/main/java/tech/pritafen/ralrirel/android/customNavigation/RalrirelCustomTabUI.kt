/*
 * Callbacks a custom tab UI receives: its delegate and scroll-direction changes.
 */
package tech.pritafen.ralrirel.android.customNavigation

interface RalrirelCustomTabUI {
    fun receiveDelegate(delegate: RalrirelTabViewDelegate)
    fun scrollDirectionChanged(direction: String)
}
