/*
 * Converts a public RunInput into an InternalRunInput. Context, deeplink, workspaceId and slug are
 * copied as they are, and initParams is turned into a Gson JsonObject.
 */
package tech.pritafen.ralrirel.android.models

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import tech.pritafen.ralrirel.android.publicModels.RunInput

data class InternalRunInput(
    val context: Context,
    val deeplink: String? = null,
    val workspaceId: String? = null,
    val slug: String? = null,
    var initParams: JsonObject? = null
) {
    companion object {

        fun fromRunInput(runInput: RunInput): InternalRunInput {
            val slug = runInput.slug
            val deeplink = runInput.deeplink
            val context = runInput.context
            val workspaceId = runInput.workspaceId
            val initParams = runInput.initParams
            // initParams is re-parsed from its toString() text. A null initParams or blank text
            // gives null. Text that does not parse as a JSON object makes the parse or
            // asJsonObject throw.
            val initParamsJsonObject =
                if (initParams?.toString().isNullOrBlank()) null
                else JsonParser.parseString(initParams?.toString()).asJsonObject

            return InternalRunInput(
                context = context,
                slug = slug,
                deeplink = deeplink,
                workspaceId = workspaceId,
                initParams = initParamsJsonObject
            )
        }

    }
}
