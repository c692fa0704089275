package app.ralrirel.ui

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/** Restarts the loading spinner each time its animation ends. */
class SpinnerAnimationCallback(private val avd: AnimatedVectorDrawableCompat) : Animatable2Compat.AnimationCallback() {
    override fun onAnimationEnd(drawable: Drawable?) {
        // Loops for as long as this callback stays registered with the drawable.
        avd.start()
    }
}
