/*
 * Runs Node.js configurations under the debug executor. It saves all documents, picks a debug
 * address, starts the program through whichever state interface is available, and then starts an
 * XDebugger session whose debug process connects to that address. The helper functions build the
 * debug process. Depending on the process handler, this is either an inspector (WIP) connection,
 * which also gets a language console tab, or a V8 remote connection built on a Netty bootstrap. In
 * every path the debug process is created before its connection is opened.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.DebuggableRunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration
import com.intellij.javascript.nodejs.debug.NodeLocalDebugRunProfileState
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.util.Function
import com.intellij.util.net.loopbackSocketAddress
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.EVENT_LOOP_GROUP
import com.jetbrains.debugger.wip.WipLocalVmConnection
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.io.NettyUtil
import org.jetbrains.v8.StandaloneV8Vm
import java.io.IOException
import java.net.InetSocketAddress

internal class NodeDebugProgramRunner : AsyncProgramRunner<RunnerSettings>() {
  /**
   * The port must be known before the program starts, because each execute variant receives it.
   */
  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor> {
    FileDocumentManager.getInstance().saveAllDocuments()
    val debugAddress = getDebugAddress(environment.runProfile, state)
    // The state types are tried in this order: an asynchronous DebuggableRunProfileState, then
    // NodeLocalDebugRunProfileState, then the generic executor call. Each synchronous result is
    // wrapped in a resolved promise so all three paths continue the same way.
    val executionResult = (state as? DebuggableRunProfileState)?.execute(debugAddress.port)
        ?: Promises.resolvedPromise((state as? NodeLocalDebugRunProfileState)?.execute(debugAddress.port)
                                    ?: state.execute(environment.executor, this)!!)
    // The session is started only once the execution result is available. A null result fails here
    // through the non-null assertion.
    return executionResult.then(Function<ExecutionResult, RunContentDescriptor> { executionResult -> startSession(environment, state, debugAddress, executionResult!!) })
  }

  override fun getRunnerId(): String {
    return "node-js.debug.program.runner"
  }

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // Only the default debug executor is accepted, and only for the two Node configuration types.
    return DefaultDebugExecutor.EXECUTOR_ID == executorId && (profile is NodeDebugRunConfiguration || profile is NodeJSDebuggableConfiguration)
  }

  private fun startSession(environment: ExecutionEnvironment, state: RunProfileState,
                           debugAddress: InetSocketAddress,
                           executionResult: ExecutionResult): RunContentDescriptor {
    val session = XDebuggerManager.getInstance(environment.project).startSession(environment, object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess {
        val runConfiguration = environment.runProfile
        // A configuration that supplies its own debug process takes precedence. If it supplies
        // none, the process is built with a project file finder, using the same address and
        // execution result.
        var process = (runConfiguration as? NodeJSDebuggableConfiguration)?.createDebugProcess(debugAddress, session, executionResult, environment)
        if (process == null) {
          process = createDebugProcess(debugAddress, session, NodeJSFileFinder(environment.project), executionResult)
        }
        return process
      }
    })

    val runContentDescriptor = session.runContentDescriptor
    val view = session.consoleView
    // Folding the command line needs both a local Node state and a console view, so a missing view
    // just skips it.
    if (state is NodeLocalDebugRunProfileState && view != null) {
      state.foldCommandLine(view, session.debugProcess.processHandler)
    }

    (session.debugProcess as? NodeChromeDebugProcess)?.addLanguageConsoleTab()
    return runContentDescriptor
  }

  private fun getDebugAddress(configuration: RunProfile, state: RunProfileState): InetSocketAddress {
    // An address computed by the configuration wins. Otherwise a free loopback address is used.
    return (configuration as? NodeJSDebuggableConfiguration)?.computeDebugAddress(state) ?: findAvailablePortOnLocalhost()
  }
}

/**
 * This path always uses the V8 remote connection and never checks for an inspector connection.
 */
internal fun createNodeJsDebugProcess(socketAddress: InetSocketAddress, session: XDebugSession, executionResult: ExecutionResult?, fileFinder: DebuggableFileFinder): XDebugProcess {
  val connection = createRemoteConnection()
  val debugProcess = NodeJsDebugProcess(session, connection, fileFinder, true, executionResult)
  connection.open(socketAddress)
  return debugProcess
}

/**
 * Java callers also get a no-argument overload that uses an empty log suffix.
 */
@JvmOverloads
internal fun createRemoteConnection(debugLogFileSuffix: String = ""): RemoteVmConnection<Vm> {
  return object : RemoteVmConnection<Vm>() {
    override fun createBootstrap(address: InetSocketAddress, vmResult: AsyncPromise<Vm>): Bootstrap {
      val bootstrap = NettyUtil.nioClientBootstrap(EVENT_LOOP_GROUP)
      bootstrap.handler(object : ChannelInitializer<Channel>() {
        // Each connected channel gets a V8 VM that completes vmResult and reports events to the
        // connection's listener.
        override fun initChannel(channel: Channel) {
          StandaloneV8Vm(channel, debugEventListener, vmResult, debugLogFileSuffix)
        }
      })
      return bootstrap
    }
  }
}

fun findAvailablePortOnLocalhost(): InetSocketAddress {
  try {
    return loopbackSocketAddress()
  }
  catch (e: IOException) {
    // Converts the I/O failure into an ExecutionException, so callers see a run failure instead of
    // an I/O error.
    throw ExecutionException("Cannot find available port", e)
  }
}

fun createDebugProcess(configuration: NodeJSDebuggableConfiguration, socketAddress: InetSocketAddress, session: XDebugSession, executionResult: ExecutionResult?): JavaScriptDebugProcess<*> {
  val fileFinder = configuration.createFileFinder(session.project)
  return createDebugProcess(socketAddress, session, fileFinder, executionResult)
}

/**
 * The process handler decides between an inspector (WIP) connection and the V8 remote connection.
 * A null execution result gives a null handler for that check.
 */
private fun createDebugProcess(socketAddress: InetSocketAddress, session: XDebugSession, fileFinder: DebuggableFileFinder, executionResult: ExecutionResult?): JavaScriptDebugProcess<*> {
  val processHandler = executionResult?.processHandler
  if (NodeCommandLineUtil.shouldUseWipConnection(processHandler)) {
    val connection = WipLocalVmConnection()
    val debugProcess = NodeChromeDebugProcess(session, fileFinder, connection, executionResult)
    // If the process has not yet reported its start, the connection opens from the start
    // notification. Otherwise it opens right away. Either way the debug process already exists
    // when the connection opens.
    if (processHandler != null && !processHandler.isStartNotified) {
      processHandler.addProcessListener(object : ProcessAdapter() {
        override fun startNotified(event: ProcessEvent) {
          connection.open(socketAddress)
        }
      })
    }
    else {
      connection.open(socketAddress)
    }
    return debugProcess
  }
  val connection = createRemoteConnection()
  val process = NodeJsDebugProcess(session, connection, fileFinder, true, executionResult)
  connection.open(socketAddress, null)
  return process
}
