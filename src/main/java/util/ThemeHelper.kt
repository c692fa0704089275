package util

import android.content.Context
import android.graphics.Color
import tech.pritafen.ralrirel.android.publicModels.Theme
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig

object ThemeHelper {
    /** The theme behind the mini-app: the status bar's, so that bar and page read as one surface. */
    @Suppress("UNUSED_PARAMETER")
    fun getTheme(context: Context, config: ThemeConfig): Theme? = config.statusBar

    /** Color.parseColor, also reading the short "#rgb" form. */
    fun parseColor(color: String): Int {
        // e.g. "#0af" becomes "#00aaff"; any other length goes to Color.parseColor as given.
        val expanded = if (color.length == 4 && color.startsWith("#")) {
            "#" + color.drop(1).map { "$it$it" }.joinToString("")
        } else {
            color
        }
        // Throws IllegalArgumentException for a color it cannot read.
        return Color.parseColor(expanded)
    }
}
