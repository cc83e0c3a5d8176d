// Plain stand-in for the host's package com.intellij.execution.actions.
package com.intellij.execution.actions

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.actionSystem.AnAction

class StopProcessAction(text: String, val description: String, val processHandler: ProcessHandler) : AnAction(text)
