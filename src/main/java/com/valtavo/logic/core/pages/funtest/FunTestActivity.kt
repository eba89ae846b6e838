/*
 * Hosts a single FunTestFragment in the fl_root_layout container and passes each new intent the
 * activity receives on to that fragment.
 */
package com.valtavo.logic.core.pages.funtest

import android.content.Intent
import android.os.Bundle
import app.vpn.core.main.R
import app.vpn.core.main.ui.funtest.FunTestFragment
import com.valtavo.logic.core.pages.base.BaseSwipeBackActivity
import proxy.ipc.util.IntentHelper

class FunTestActivity : BaseSwipeBackActivity() {

    var fragment: FunTestFragment? = null

    override fun initFragment(savedInstanceState: Bundle?) {

        // Looks up the container first so that, when the fragment manager has restored the
        // fragment after recreation, a second instance is not added on top of it.
        this.fragment = supportFragmentManager.findFragmentById(R.id.fl_root_layout) as? FunTestFragment

        if (this.fragment == null) {
            val newFragment = FunTestFragment()
            IntentHelper.open(supportFragmentManager, newFragment, R.id.fl_root_layout)
            fragment = newFragment
        }

    }

    override fun handleNewIntent(intent: Intent?) {
        super.handleNewIntent(intent)
        // If no fragment has been attached yet, the intent is dropped here after the base class
        // handles it.
        fragment?.onNewIntent(intent)
    }

    override fun getLayoutId(): Int? = R.layout.activity_fun_test
}
