/*
 * Keeps a mini-app's items in the shared PreferencesStorage. Every call resolves the key prefix
 * from the current mini-app context at call time. PreferencesStorage.instance must be set before
 * any call, or the !! throws.
 */
package app.bridge

import app.ralrirel.RalrirelSuperApp
import crypto.SlugEncoder
import tech.pritafen.ralrirel.android.service.model.DefaultItemInput
import tech.pritafen.ralrirel.android.service.model.GetItemInput
import tech.pritafen.ralrirel.android.service.model.RemoveItemInput
import tech.pritafen.ralrirel.android.service.model.SetItemInput

/** A mini-app's key-value storage: its keys live under its slug's prefix, or its app group's when shared. */
class RalrirelAppStorageService(private val superApp: RalrirelSuperApp) {
    /**
     * Without a current mini-app context this throws SlugNotFoundException. A shared request
     * without an app group falls back to the slug. The scope is hashed and followed by "_", so key
     * "a" is stored as "<hex>_a".
     */
    private fun keyPrefix(shared: Boolean): String {
        val appContext = superApp.superAppContext?.currentRalrirelAppContext ?: throw SlugNotFoundException()
        val appGroup = appContext.appGroup?.id
        val scope = if (shared && appGroup != null) appGroup else appContext.slug
        return "${SlugEncoder.encode(scope)}_"
    }

    private val storage: PreferencesStorage
        get() = PreferencesStorage.instance!!

    suspend fun setItem(input: SetItemInput) {
        storage.set(keyPrefix(input.shared) + input.key, input.value)
    }

    suspend fun getItem(input: GetItemInput): String? {
        return storage.readValue(keyPrefix(input.shared) + input.key)
    }

    suspend fun removeItem(input: RemoveItemInput) {
        storage.remove(keyPrefix(input.shared) + input.key)
    }

    suspend fun keys(input: DefaultItemInput): Array<String> {
        val prefix = keyPrefix(input.shared)
        // keys and clear scan every stored key, so other mini-apps' items are excluded only by the
        // prefix. keys answers the names with the prefix removed.
        return storage.listKeys().filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toTypedArray()
    }

    suspend fun clear(input: DefaultItemInput) {
        val prefix = keyPrefix(input.shared)
        storage.listKeys().filter { it.startsWith(prefix) }.forEach { storage.remove(it) }
    }
}
