/*
 * A host callback for a tab, paired with a Context.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.content.Context

data class TabViewItemCustomAction(
    val context: Context,
    val action: () -> Unit
)
