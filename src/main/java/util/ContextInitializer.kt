package util

import android.content.Context
import android.net.ConnectivityManager

/** Holds the application context for the parts that have no other way to it. */
object ContextInitializer {
    /**
     * Set only by initialize; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
        private set

    fun initialize(context: Context) {
        // Keeps the application context so that no activity is held here.
        this.context = context.applicationContext
    }

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // False when there is no active network at all.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
