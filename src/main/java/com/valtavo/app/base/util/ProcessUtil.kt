/*
 * getProcessName reads Application.getProcessName(), which is available from API 28. isProcess
 * looks the pid up in the activity manager's running processes first and falls back to this
 * process's own name.
 */
package com.valtavo.app.base.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import com.valtavo.logic.core.application.LetsBaseApplication

/**
 * Names of this app's processes: the main process bears the package name, the others
 * "package:suffix".
 */
object ProcessUtil {

    @JvmStatic
    fun getProcessName(): String? = Application.getProcessName()

    /**
     * True when the process with this pid has the given name. A pid that the activity manager
     * does not list is matched against this process's own name when it is this process.
     */
    @JvmStatic
    fun isProcess(pid: Int, name: String): Boolean {
        val am = LetsBaseApplication.INSTANCE.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses may be null; when the pid is listed, its name alone decides the
        // answer.
        am.runningAppProcesses?.firstOrNull { it.pid == pid }?.let { return it.processName == name }
        // An unlisted pid that is not this process gives false.
        return pid == android.os.Process.myPid() && getProcessName() == name
    }
}
