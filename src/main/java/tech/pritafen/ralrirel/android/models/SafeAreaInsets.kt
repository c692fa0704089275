/*
 * Top and bottom safe-area insets, as integers.
 */
package tech.pritafen.ralrirel.android.models

data class SafeAreaInsets(
    val top: Int,
    val bottom: Int
)
