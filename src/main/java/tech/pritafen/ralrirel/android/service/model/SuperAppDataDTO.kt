/*
 * Host part of getConfigs: environment, optional safe-area insets, version and bridge version.
 */
package tech.pritafen.ralrirel.android.service.model

import tech.pritafen.ralrirel.android.models.SafeAreaInsets

data class SuperAppDataDTO(
    val environment: String,
    val safeAreaInsets: SafeAreaInsets?,
    val version: String,
    val bridgeVersion: String
)
