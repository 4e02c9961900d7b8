/*
 * Runs a subclass's project startup work through runActivity, and logs any Throwable with
 * PluginLog instead of letting it escape execute.
 */
package com.alvero.ideaPlugin

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.alvero.ide.PluginLog

abstract class BaseProjectActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        try {
            runActivity(project)
        } catch (e: Throwable) {
            PluginLog.logError(e)
        }
    }

    /**
     * This is not a suspend function, so subclasses cannot call suspend functions directly here.
     */
    abstract fun runActivity(project: Project)
}
