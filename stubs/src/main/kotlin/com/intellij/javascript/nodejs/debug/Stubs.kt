// Plain stand-in for this host package.
package com.intellij.javascript.nodejs.debug

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.Executor
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

class NodeDebugRunConfiguration(val project: Project, val scriptPath: String) : RunProfile {
  override fun getState(executor: Executor, environment: ExecutionEnvironment) = NodeLocalDebugRunProfileState(scriptPath)
}

class NodeLocalDebugRunProfileState(private val scriptPath: String) : RunProfileState {
  fun execute(port: Int) =
    DefaultExecutionResult(OSProcessHandler(GeneralCommandLine("node", "--inspect-brk=127.0.0.1:$port", scriptPath)))

  /**
   * Always null and launches nothing, unlike a real run profile state, which starts the process
   * here.
   */
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult? = null

  fun foldCommandLine(view: ConsoleView, processHandler: ProcessHandler?) {}
}
