package app.bridge

import com.google.gson.JsonObject

data class RalrirelAppOnStack(val slug: String?, val workspaceId: String?, val deeplink: String?, var restorationContext: JsonObject?)
