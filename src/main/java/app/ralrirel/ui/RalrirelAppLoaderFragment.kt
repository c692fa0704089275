/*
 * Shows either a host-supplied loader view or a built-in error screen with a retry button, and
 * both lead to retryCallback. onCreateView uses the host view only when the super app has an
 * errorScreenGenerator and the input slug is non-blank. For example, a slug of "  " selects the
 * error layout even when a generator exists. In that case the first inflated layout is replaced.
 */
package app.ralrirel.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.ralrirel.RalrirelSuperApp
import tech.pritafen.ralrirel.android.publicModels.RalrirelAppErrorContext
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.ralrirel_android.R

class RalrirelAppLoaderFragment(
    val superApp: RalrirelSuperApp? = null,
    val input: RunInput? = null
): Fragment() {

    lateinit var mainView: View
    var retryCallback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val providedLoaderView = this.superApp?.errorScreenGenerator
        val slug = this.input?.slug
        mainView = inflater.inflate(R.layout.activity_ralrirel_app_loader, container, false)
        if (providedLoaderView != null && slug != null && slug.isNotBlank()) {
            // The callback is read once here, and a no-op stands in if it is still null, so the
            // custom view never sees a callback assigned later.
            val customLoaderView = providedLoaderView.invoke(
                RalrirelAppErrorContext(slug, true),
                mainView.findViewById<RelativeLayout>(R.id.root_layout),
                this@RalrirelAppLoaderFragment.retryCallback
                    ?: { /* empty retry callback */
                    },
                {})
            val rootLayout = mainView.findViewById<RelativeLayout>(R.id.root_layout)
            rootLayout.addView(customLoaderView)
            return mainView
        }
        mainView =
            inflater.inflate(R.layout.activity_ralrirel_app_loader_error, container, false)
        val retryButton = mainView.findViewById<Button>(R.id.retry_button)
        retryButton.setOnClickListener(this::onRetryClicked)
        return mainView
    }

    /**
     * The button reads retryCallback at click time, so on the error screen it may be assigned
     * after the view is created.
     */
    private fun onRetryClicked(view: View?) {
        this.retryCallback?.invoke()
    }
}
