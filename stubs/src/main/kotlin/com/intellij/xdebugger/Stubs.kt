// Plain stand-in for this host package.
package com.intellij.xdebugger

import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewImpl
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

abstract class XDebugProcess(val session: XDebugSession) {
  open val processHandler: ProcessHandler? get() = null
}

abstract class XDebugProcessStarter {
  abstract fun start(session: XDebugSession): XDebugProcess
}

class XDebugSession(val project: Project) : UserDataHolderBase() {
  lateinit var debugProcess: XDebugProcess
  var consoleView: ConsoleView? = null
  lateinit var runContentDescriptor: RunContentDescriptor
  val ui = RunnerLayoutUi()
}

class XDebuggerManager(private val project: Project) {
  var currentSession: XDebugSession? = null

  fun startSession(environment: ExecutionEnvironment, starter: XDebugProcessStarter): XDebugSession {
    val session = XDebugSession(project)
    session.debugProcess = starter.start(session)
    val handler = session.debugProcess.processHandler
    // Always a plain ConsoleViewImpl, while IntelliJ gets the console from the debug process's
    // createConsole.
    val console = ConsoleViewImpl(project, true)
    handler?.let(console::attachToProcess)
    session.consoleView = console
    session.runContentDescriptor = RunContentDescriptor(console, handler, console.component, "Debug", null)
    currentSession = session
    ExecutionManager.getInstance(project).contentManager.showRunContent(environment.executor, session.runContentDescriptor)
    return session
  }

  companion object {
    fun getInstance(project: Project) =
      project.services.getOrPut(XDebuggerManager::class.java) { XDebuggerManager(project) } as XDebuggerManager
  }
}
