/*
 * Carries what is needed to open an app: open type, uri, optional cookie, app context and theme.
 */
package tech.pritafen.ralrirel.android.models

import tech.pritafen.ralrirel.android.publicModels.ThemeConfig

data class RalrirelAppPlayerInput(
    val openType: RalrirelAppOpenType,
    val uri: String,
    val albCookie: String? = "",
    val ralrirelAppContext: RalrirelAppContext,
    val theme: ThemeConfig? = null
)
