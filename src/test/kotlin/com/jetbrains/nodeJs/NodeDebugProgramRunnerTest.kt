/*
 * Runs the Node.js debug runner end to end in a temporary project. A script is debugged through
 * the registered runner under the Debug executor, and the tests check which debug process and
 * connection it sets up. The debug helper starts the run, reads the session the runner opened,
 * waits for the inspector connection, and returns the port from the process's first argument
 * together with the WebSocket target it reached, destroying the process on every path. A third
 * test calls createDebugProcess directly on a process started with the legacy --debug-brk flag and
 * expects the V8 protocol.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.Executor
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration
import com.intellij.javascript.nodejs.debug.NodeLocalDebugRunProfileState
import com.intellij.openapi.project.Project
import com.intellij.util.net.loopbackSocketAddress
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.WipLocalVmConnection
import org.jetbrains.v8.StandaloneV8Vm
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

class NodeDebugProgramRunnerTest {
  @TempDir lateinit var dir: File
  private val project by lazy { Project(dir.path) }
  private val script by lazy { File(dir, "app.js").apply { writeText("console.log(1);\n") }.path }

  /** A configuration on a fixed address that leaves the debug process to the runner. */
  inner class Configuration : RunProfile, NodeJSDebuggableConfiguration {
    /**
     * A fixed loopback address; the second test expects the runner to start node on this port.
     */
    val address = loopbackSocketAddress()
    override fun getState(executor: Executor, environment: ExecutionEnvironment) = NodeLocalDebugRunProfileState(script)
    override fun computeDebugAddress(state: RunProfileState) = address
    override fun createDebugProcess(socketAddress: InetSocketAddress, session: XDebugSession,
                                    executionResult: ExecutionResult, environment: ExecutionEnvironment) = null
    override fun createFileFinder(project: Project): DebuggableFileFinder = NodeJSFileFinder(project)
  }

  /** Debugs [profile] and returns the process's inspector port and the target the connection reached. */
  private fun debug(profile: RunProfile): Pair<String, String?> {
    val executor = DefaultDebugExecutor()
    val descriptor = ProgramRunner.getRunner(executor.id, profile)!!.execute(ExecutionEnvironment(executor, profile, project)).blockingGet(10_000)!!
    try {
      val session = XDebuggerManager.getInstance(project).currentSession!!
      // The runner's session shows only the JavaScript debugger console tab.
      assertEquals(listOf("js.language.debugger.console"), session.ui.contents.map { it.id })
      val connection = (session.debugProcess as NodeChromeDebugProcess).connection as WipLocalVmConnection
      connection.vmResult.blockingGet(10_000)
      // The port is whatever follows the last colon of the first parameter; a first parameter
      // ending in host:9229 gives "9229".
      return (descriptor.processHandler as OSProcessHandler).commandLine.parametersList[0].substringAfterLast(':') to connection.webSocketDebuggerUrl
    }
    finally {
      // Runs even when an assertion above fails, so no node process outlives the test.
      descriptor.processHandler!!.destroyProcess()
    }
  }

  @Test
  fun runnerDebugsNodeScriptOverInspectorProtocol() {
    val profile = NodeDebugRunConfiguration(project, script)
    // No runner accepts this configuration for the plain Run executor, only for Debug.
    assertNull(ProgramRunner.getRunner("Run", profile))
    val (port, target) = debug(profile)
    assertTrue(target!!.matches(Regex("ws://localhost:$port/.+")), target)
  }

  @Test
  fun configurationWithoutOwnProcessGetsDefaultOneOnItsAddress() {
    val configuration = Configuration()
    // The configuration's own address decides the port even though the runner built the debug
    // process.
    assertEquals(configuration.address.port.toString(), debug(configuration).first)
  }

  @Test
  fun legacyDebugFlagConnectsOverV8Protocol() {
    // Listens on a free loopback port with a backlog of one; use closes the socket after the test.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
      val result = DefaultExecutionResult(OSProcessHandler(GeneralCommandLine("node", "--debug-brk", "-e", "")))
      val address = InetSocketAddress(server.inetAddress, server.localPort)
      val process = createDebugProcess(Configuration(), address, XDebugSession(project), result)
      assertTrue(process is NodeJsDebugProcess)
      // The connection's VM is a standalone V8 VM, not an inspector one.
      assertTrue(process.connection.vmResult.blockingGet(5_000) is StandaloneV8Vm)
    }
  }
}
