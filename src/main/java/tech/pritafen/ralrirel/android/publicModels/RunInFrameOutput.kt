package tech.pritafen.ralrirel.android.publicModels

import androidx.fragment.app.Fragment

/** The mini-app's fragment, for the host to place in its own activity. */
data class RunInFrameOutput(
    val fragment: Fragment
)
