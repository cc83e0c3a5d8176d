// Plain stand-in for the host's package com.intellij.execution.ui.actions.
package com.intellij.execution.ui.actions

import com.intellij.execution.executors.Executor
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

class CloseAction(val executor: Executor, val descriptor: RunContentDescriptor, val project: Project) : AnAction("Close")
