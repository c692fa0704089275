package app.bridge

import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Wrapper around Android DataStore for persistent key-value storage.
 */
class PreferencesStorage(val dataStore: DataStore<Preferences>) {
    
    /**
     * Read a string value by key from DataStore.
     * Returns null if not found.
     */
    suspend fun readValue(keyName: String): String? {
        val key = stringPreferencesKey(keyName)
        // first() takes a single snapshot instead of collecting updates. It suspends until the
        // store has loaded.
        return dataStore.data.first()[key]
    }

    /**
     * List all keys in DataStore.
     */
    suspend fun listKeys(): Array<String> {
        val prefs = dataStore.data.first()
        // Keys of every preference type are listed, not only those written as strings.
        return prefs.asMap().keys.map { it.name }.toTypedArray()
    }

    /**
     * Write a string value by key to DataStore.
     */
    suspend fun set(keyName: String, value: String) {
        // edit applies the change as one atomic transaction before returning.
        dataStore.edit { preferences -> preferences[stringPreferencesKey(keyName)] = value }
        // not a tail call: a Unit suspend function would otherwise hand the edited preferences to its caller
        Log.d("PreferencesStorage", "set ($keyName)")
    }

    /**
     * Remove a value by key from DataStore.
     */
    suspend fun remove(keyName: String) {
        dataStore.edit(RemovePreferenceLambda(stringPreferencesKey(keyName)))
        Log.d("PreferencesStorage", "remove ($keyName)")
    }

    companion object {
        /**
         * Stays null until assigned elsewhere, so readers must handle null.
         */
        var instance: PreferencesStorage? = null
    }
}
