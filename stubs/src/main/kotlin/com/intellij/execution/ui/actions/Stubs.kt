// Plain stand-in for this host package.
package com.intellij.execution.ui.actions

import com.intellij.execution.executors.Executor
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

/**
 * Ignores its arguments and closes nothing, unlike IntelliJ's, which closes the run tab.
 */
class CloseAction(executor: Executor, descriptor: RunContentDescriptor, project: Project) : AnAction("Close")
