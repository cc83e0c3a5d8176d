// Plain stand-in for this host package.
package com.intellij.javascript.nodejs.interpreter

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project

class NodeJsInterpreter(val path: String)

class NodeJsInterpreterRef(private val path: String) {
  /**
   * Wraps the path unchecked and never fails, unlike IntelliJ's, which throws when it cannot
   * resolve the interpreter.
   */
  fun resolveNotNull(project: Project) = NodeJsInterpreter(path)

  companion object {
    fun create(path: String) = NodeJsInterpreterRef(path)
  }
}

class NodeCommandLineConfigurator(private val interpreter: NodeJsInterpreter) {
  fun configure(commandLine: GeneralCommandLine) { commandLine.exePath = interpreter.path }

  companion object {
    fun find(interpreter: NodeJsInterpreter) = NodeCommandLineConfigurator(interpreter)
  }
}
