/*
 * Supplies, on each call, the preferences DataStore file with the given name inside the given
 * context.
 */
package app.bridge

import android.content.Context
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File

class DataStoreFileProducer(private val context: Context, private val name: String) : () -> File {
    override fun invoke(): File = context.preferencesDataStoreFile(name)
}
