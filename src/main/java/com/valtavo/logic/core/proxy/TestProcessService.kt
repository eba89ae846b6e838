/*
 * Keeps a started, unbound Android service busy. Each onStartCommand launches a new thread that
 * loops in two-second sleeps for good, calls TestProcessHelper.start(), and returns START_STICKY,
 * which asks the system to recreate the service after it is killed. The lifecycle callbacks log
 * under one tag, and onDestroy also shows a short toast.
 */
package com.valtavo.logic.core.proxy

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.widget.Toast
import lib.shared.app.base.util.ApiLogger
import lib.shared.app.base.util.TestProcessHelper

class TestProcessService : Service() {

    override fun onCreate() {
        super.onCreate()
        ApiLogger.log("TestProcessService", "TestProcessService life onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()
        ApiLogger.log("TestProcessService", "TestProcessService life onDestroy()")
        Toast.makeText(this, "onDestroy", Toast.LENGTH_SHORT).show()
    }

    override fun onStartCommand(
        intent: Intent?, flags: Int, startId: Int
    ): Int {
        ApiLogger.log("TestProcessService", "TestProcessService life onStartCommand()")
        // A fresh thread is created on every start command and is not stored anywhere. Two start
        // requests therefore leave two looping threads, and onDestroy has no reference with which
        // to stop them.
        val thread = Thread { sleepForever() }
        thread.start()
        TestProcessHelper.start()
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        ApiLogger.log("TestProcessService", "TestProcessService life onTaskRemoved()")
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent): IBinder? {
        // Returning null means clients cannot bind; the service is only ever started.
        return null
    }

    companion object {
        @JvmStatic
        fun sleepForever() {
            while (true) {
                try {
                    // 1000 * 2 is 2000 ms. An interrupt is caught and printed, and the loop
                    // continues, so interrupting the thread does not end it.
                    Thread.sleep(1000 * 2)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
