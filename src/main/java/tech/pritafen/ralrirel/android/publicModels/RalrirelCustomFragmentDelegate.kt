/*
 * Callback contract through which a scroll direction change is reported as a plain string.
 */
package tech.pritafen.ralrirel.android.publicModels

interface RalrirelCustomFragmentDelegate {
    fun notifyScrollDirectionChanged(direction: String)
}
