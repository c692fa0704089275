/*
 * Everything a host method receives for one call: the JSON data, scopeR, the UI activity, the
 * open-services facade and the calling mini-app.
 */
package tech.pritafen.ralrirel.android.publicModels

import android.app.Activity
import org.json.JSONObject
import tech.pritafen.ralrirel.android.service.open.RalrirelOpenServicesFacade

data class SharedMethodParams(
    val data: JSONObject,
    val scopeR: String,
    val androidUIContext: Activity,
    val openFactory: RalrirelOpenServicesFacade,
    val miniApp: RalrirelAppExecutingMethod
)
