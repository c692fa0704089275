/*
 * A suspend function object that removes one fixed key from mutable DataStore preferences, for use
 * as an edit transform.
 */
package app.bridge

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class RemovePreferenceLambda(
    private val key: Preferences.Key<*>
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.remove(key)
    }
}
