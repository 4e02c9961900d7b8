package com.alvero.ideaPlugin

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.alvero.ide.PluginLog

/**
 * Base for project startup activities; subclasses put their work in runActivity and get failure
 * handling from execute.
 */
abstract class SafeProjectActivity : ProjectActivity {

    // Failures of the activity are handed to the error handler instead of being propagated.
    override suspend fun execute(project: Project) {
        try {
            runActivity(project)
        } catch (e: Throwable) {
            PluginLog.logError(e)
        }
    }

    abstract fun runActivity(project: Project)
}
