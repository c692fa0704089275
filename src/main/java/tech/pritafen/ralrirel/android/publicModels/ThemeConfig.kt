/*
 * Pairs two Theme values; ThemeHelper.getTheme picks the statusBar one.
 */
package tech.pritafen.ralrirel.android.publicModels

data class ThemeConfig(
    val statusBar: Theme,
    val navigationBar: Theme
)
