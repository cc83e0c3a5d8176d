package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.DebuggableRunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration
import com.intellij.javascript.nodejs.debug.NodeLocalDebugRunProfileState
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.Function
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import java.net.InetSocketAddress

internal class NodeDebugProgramRunner : AsyncProgramRunner<RunnerSettings>() {
  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor> {
    // Unsaved editor changes are written to disk first so the process runs the current sources.
    FileDocumentManager.getInstance().saveAllDocuments()
    val debugAddress = getDebugAddress(environment.runProfile, state)
    // A debuggable state starts asynchronously on the debug port; otherwise the result is wrapped
    // in an already resolved promise.
    val executionResult = (state as? DebuggableRunProfileState)?.execute(debugAddress.port)
        ?: Promises.resolvedPromise((state as? NodeLocalDebugRunProfileState)?.execute(debugAddress.port)
                                    ?: state.execute(environment.executor, this)!!)
    // The session starts only once the process has started, so the debug process is created with a
    // finished execution result.
    return executionResult.then(Function<ExecutionResult, RunContentDescriptor> { executionResult -> startSession(environment, state, debugAddress, executionResult!!) })
  }

  override fun getRunnerId(): String {
    return "node-js.debug.program.runner"
  }

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // Only the debug executor is handled, and only for Node configurations.
    return DefaultDebugExecutor.EXECUTOR_ID == executorId && (profile is NodeDebugRunConfiguration || profile is NodeJSDebuggableConfiguration)
  }

  private fun startSession(environment: ExecutionEnvironment, state: RunProfileState,
                           debugAddress: InetSocketAddress,
                           executionResult: ExecutionResult): RunContentDescriptor {
    val session = XDebuggerManager.getInstance(environment.project).startSession(environment, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess {
        val runConfiguration = environment.runProfile
        // A configuration may supply its own debug process; the default one with a project file
        // finder is used when it returns null.
        var process = (runConfiguration as? NodeJSDebuggableConfiguration)?.createDebugProcess(debugAddress, session, executionResult, environment)
        if (process == null) {
          process = createDebugProcess(debugAddress, session, NodeJSFileFinder(environment.project), executionResult)
        }
        return process
      }
    })

    val runContentDescriptor = session.runContentDescriptor
    val view = session.consoleView
    // The command line is folded only when the session has a console view to fold it in.
    if (state is NodeLocalDebugRunProfileState && view != null) {
      (state as NodeLocalDebugRunProfileState).foldCommandLine(view, session.debugProcess.processHandler)
    }

    (session.debugProcess as? NodeChromeDebugProcess)?.addLanguageConsoleTab()
    return runContentDescriptor
  }

  private fun getDebugAddress(configuration: RunProfile, state: RunProfileState): InetSocketAddress {
    // A configuration without its own address gets a free port on localhost.
    return (configuration as? NodeJSDebuggableConfiguration)?.computeDebugAddress(state) ?: findAvailablePortOnLocalhost()
  }
}
