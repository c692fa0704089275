package tech.pritafen.ralrirel.android.models

import com.google.gson.JsonObject
import tech.pritafen.ralrirel.android.service.model.AppGroupModel

data class RalrirelAppContext(
    val slug: String,
    val url: String,
    val version: String,
    val type: RalrirelAppOpenType,
    val initParams: JsonObject? = null,
    val appGroup: AppGroupModel? = null
)
