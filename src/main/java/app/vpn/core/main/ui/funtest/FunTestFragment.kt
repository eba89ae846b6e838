/*
 * Uses a bare TextView as the whole view and writes the intent into it as a URI string through
 * toUri(0). A Fragment gets no new intents of its own, so the host activity has to forward them to
 * onNewIntent.
 */
package app.vpn.core.main.ui.funtest

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * A function-test screen: it shows the intent it was opened with, and each new one.
 */
class FunTestFragment : Fragment() {

    private var intentView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = TextView(activity)
        intentView = view
        showIntent(activity.intent)
        return view
    }

    fun onNewIntent(intent: Intent?) {
        showIntent(intent)
    }

    private fun showIntent(intent: Intent?) {
        // A null intent shows an empty string; before onCreateView, intentView is null and the
        // text is dropped.
        intentView?.text = intent?.toUri(0) ?: ""
    }
}
