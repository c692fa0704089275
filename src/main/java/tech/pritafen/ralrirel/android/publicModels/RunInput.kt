/*
 * Carries what a run needs: a Context and, optionally, a workspace id, slug or deprecated
 * deeplink.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.content.Context
import org.json.JSONObject

/**
 * initParams is a mutable JSON object that can be replaced after construction.
 */
data class RunInput(
    val context: Context,
    @Deprecated("Please use 'workspaceId' or 'slug' instead of 'deeplink'")
    val deeplink: String? = null,
    val workspaceId: String? = null,
    val slug: String? = null,
    var initParams: JSONObject? = null
)
