/*
 * Holds the string keys that name app listener events: resume, loss of user focus, a tap on the
 * active tab and keyboard changes.
 */
package tech.pritafen.ralrirel.android.service.model.appListeners

class AppListenerCommonKeys {
    companion object {
        const val ON_RESUME = "onResume"
        const val ON_LOST_USER_FOCUS = "onLostUserFocus"
        const val ON_USER_TAPPED_ACTIVE_TAB = "onUserTappedActiveTab"
        const val ON_KEYBOARD_CHANGE = "onKeyboardChange"
    }
}
