// Plain stand-in for this host package.
package com.intellij.execution.actions

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.actionSystem.AnAction

/**
 * The handler is ignored in this stub, unlike IntelliJ, where this action stops the process.
 */
class StopProcessAction(text: String, description: String, handler: ProcessHandler) : AnAction(text)
