/*
 * Hosts the home screen: it loads activity_main, keeps a single HomeFragment in fl_root_layout and
 * forwards refreshes and new intents to it.
 */
package world.letsgo.booster.android.pages.home

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import androidx.annotation.LayoutRes

import app.home.fragment.HomeFragment

import com.valtavo.app.base.util.LogRecorder
import com.valtavo.logic.core.pages.home.HomeBaseActivity

import proxy.ipc.ui.base.IntentHandler
import proxy.ipc.util.IntentHelper

import world.letsgo.booster.android.free.R

class HomeActivity : HomeBaseActivity() {
    private var homeFragment: HomeFragment? = null

    override fun initFragment(savedInstanceState: Bundle?) {
        setFullScreen(false)

        // After recreation the fragment manager may already hold a fragment in the container, so
        // that one is reused. A new one is added only when the lookup finds none, which keeps one
        // HomeFragment in the container.
        homeFragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? HomeFragment
        LogRecorder.log("load HomeFragment")

        if (homeFragment == null) {
            val newFragment = HomeFragment()
            IntentHelper.addFragment(supportFragmentManager, newFragment, R.id.fl_root_layout)
            homeFragment = newFragment
        }
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?,
    ): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onRefresh() {
        super.onRefresh()
        // Null-safe, so a refresh before initFragment is a no-op.
        homeFragment?.refresh()
    }

    override fun handleNewIntent(intent: Intent?) {
        super.handleNewIntent(intent)
        // Intents reach the fragment only when it implements IntentHandler; otherwise only the
        // base class handles them.
        if (homeFragment is IntentHandler) (homeFragment as IntentHandler).handleIntent(intent)
    }

    @LayoutRes
    override fun getLayoutId(): Int? = R.layout.activity_main
}
