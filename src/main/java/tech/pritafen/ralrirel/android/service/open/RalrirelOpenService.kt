/*
 * Serves as the base for open services: it holds a weak reference to the super app and returns it,
 * throwing when the reference is unset or already cleared.
 */
package tech.pritafen.ralrirel.android.service.open

import app.ralrirel.RalrirelSuperApp
import java.lang.ref.WeakReference

open class RalrirelOpenService {
    internal var superApp : WeakReference<RalrirelSuperApp>? = null

    internal fun requireSuperApp() : RalrirelSuperApp {
        return superApp?.get() ?: throw Exception("invalid.ralrirel.machine")
    }
}
