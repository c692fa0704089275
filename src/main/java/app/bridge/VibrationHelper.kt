/*
 * Vibrates the device once for one second at default amplitude, choosing the vibrator service and
 * the vibrate overload by API level, and tags the vibration as alarm usage where the platform
 * supports it.
 */
package app.bridge

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.ralrirel.RalrirelSuperApp

object VibrationHelper {

    @Suppress("DEPRECATION")
    fun vibrateDevice(superApp: RalrirelSuperApp) {
        val context = superApp.machineContext.requireUiActivity()
        // Android 12 and later get the default vibrator through VibratorManager; older versions
        // use the vibrator service directly.
        val vibratorValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        val DURATION = 1000

        // Android 13 and later tag the one-shot with VibrationAttributes, Android 8 to 12 with
        // alarm AudioAttributes, and older versions use the plain duration overload, which takes
        // no attributes.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                vibratorValue.vibrate(
                    VibrationEffect.createOneShot(DURATION.toLong(), VibrationEffect.DEFAULT_AMPLITUDE),
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM)
                )
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                vibratorValue.vibrate(
                    VibrationEffect.createOneShot(DURATION.toLong(), VibrationEffect.DEFAULT_AMPLITUDE),
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                )
            }
            else -> vibratorValue.vibrate(DURATION.toLong())
        }
    }
}
