package app.bridge

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

/** A corrupt preferences file is replaced by empty preferences. */
object CorruptionHandlerProvider : (CorruptionException) -> Preferences {
    /**
     * Every stored item is lost, but the read goes on instead of failing.
     */
    override fun invoke(exception: CorruptionException): Preferences = emptyPreferences()
}
