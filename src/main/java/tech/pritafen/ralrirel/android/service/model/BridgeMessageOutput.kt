/*
 * Reply sent back to the page; @Expose marks every field for Gson.
 */
package tech.pritafen.ralrirel.android.service.model

import com.google.gson.annotations.Expose

data class BridgeMessageOutput(
    @Expose val methodName: String,
    @Expose val promiseId: String,
    @Expose val args: Any?
)
