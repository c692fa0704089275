/*
 * An opened mini-app's slug, URL, version and open type, with optional init parameters and the app
 * group used for shared storage.
 */
package tech.pritafen.ralrirel.android.models

import com.google.gson.JsonElement
import tech.pritafen.ralrirel.android.service.model.AppGroupModel

data class RalrirelAppContext(
    val slug: String,
    val url: String,
    val version: String,
    val type: RalrirelAppOpenType,
    val initParams: JsonElement? = null,
    val appGroup: AppGroupModel? = null
)
