/*
 * Holds one stacked app's slug, workspace, deeplink and replaceable restoration context.
 */
package app.bridge

import com.google.gson.JsonObject

data class RalrirelAppOnStack(val slug: String?, val workspaceId: String? = null, val deeplink: String? = null, var restorationContext: JsonObject? = null)
