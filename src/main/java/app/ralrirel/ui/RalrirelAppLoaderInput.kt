/*
 * Bundles what is needed to load one app: uri, machine instance id and app context must be given,
 * while cookie, theme and open type default to null and the workspace banner flag to false.
 */
package app.ralrirel.ui

import tech.pritafen.ralrirel.android.models.RalrirelAppContext
import tech.pritafen.ralrirel.android.models.RalrirelAppOpenType
import tech.pritafen.ralrirel.android.publicModels.ThemeConfig

data class RalrirelAppLoaderInput(
    val uri: String,
    val albCookie: String? = null,
    val theme: ThemeConfig? = null,
    val openType: RalrirelAppOpenType? = null,
    val showWorkspaceBanner: Boolean = false,
    val machineInstanceId: String,
    val ralrirelAppContext: RalrirelAppContext
)
