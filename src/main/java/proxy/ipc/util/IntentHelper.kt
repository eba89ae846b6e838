/*
 * Runs fragment transactions at once with commitNow, either adding a fragment to a container or
 * replacing what the container shows.
 */
package proxy.ipc.util

import android.app.Fragment
import android.app.FragmentManager

object IntentHelper {

    /**
     * Adds the fragment to the container and runs the transaction at once.
     */
    @JvmStatic
    fun addFragment(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int) {
        // commitNow finishes before it returns, so the fragment is attached when the call ends;
        // such a transaction cannot be put on the back stack.
        fragmentManager.beginTransaction().add(containerId, fragment).commitNow()
    }

    /**
     * Opens the fragment in the container in place of what it shows.
     */
    @JvmStatic
    fun open(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int) {
        fragmentManager.beginTransaction().replace(containerId, fragment).commitNow()
    }
}
