/*
 * Drives the React Native packager against small Node scripts written as the package's index.js in
 * a temp dir. One script prints its arguments and a ready line and then idles, and another exits
 * at once. Together they show how the ready promise settles, when a second start reuses the
 * running process, and that disposing the project ends it. Other tests check the npm-script
 * command line, the run tab's console and toolbar, and the debugger-UI URL.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PtyCommandLine
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.executors.Executor
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleViewImpl
import com.intellij.execution.ui.TerminalExecutionConsole
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.BorderLayout
import java.io.File

class ReactNativePackagerTest {
  @TempDir lateinit var dir: File
  private val project by lazy { Project(dir.path) }
  /**
   * The profile's state is null; the environment only gives the run tab something to attach to.
   */
  private val environment by lazy { ExecutionEnvironment(Executor("Run"), RunProfile { _, _ -> null }, project) }
  private val configuration by lazy { ReactNativePackagerConfiguration.getInstance(project) }
  private val packager by lazy { ReactNativePackager.getInstance(project) }

  /**
   * Each call overwrites rn/index.js, so one package folder serves every test.
   */
  private fun packageOf(script: String) = NodePackage(File(dir, "rn").apply { mkdirs(); File(this, "index.js").writeText(script) }.path)

  @Test
  fun packagerBecomesReadyIsReusedAndEndsWithProject() {
    // The ready line printed after the arguments lets the promise resolve, and setInterval keeps
    // the process alive so a later start can reuse it.
    configuration.reactNativePackage = packageOf("console.log(process.argv.slice(2).join('|') + '\\nMetro Bundler ready.'); setInterval(() => {}, 1000)")
    // Leading and trailing spaces are dropped and quotes group words: this string reaches the
    // script as start, --port, 8088, a b.
    configuration.arguments = " --port 8088 \"a b\" "
    val state = packager.startPackager(null)!!
    val console = showHelperProcessRunContent("Packager", state.processHandler, environment) as ConsoleViewImpl
    state.promise.blockingGet(10_000)
    assertTrue(console.component.text.startsWith("start|--port|8088|a b\n"))
    // The first packager is still running, so the second start reuses it.
    assertTrue(packager.startPackager(null)!!.reused)
    project.dispose()
    // Disposing the project ends the packager process within five seconds.
    assertTrue(state.processHandler.waitFor(5_000))
  }

  @Test
  fun packagerThatEndsBeforeReadyIsRejectedAndNotReused() {
    // With no package and no scripts set, no packager is started.
    assertNull(packager.startPackager(null))
    configuration.reactNativePackage = packageOf("process.exit(3)")
    val state = packager.startPackager(null)!!
    showHelperProcessRunContent("Packager", state.processHandler, environment)
    // A process that exits before printing ready rejects the promise.
    assertThrows(Exception::class.java) { state.promise.blockingGet(10_000) }
    // A finished packager is not reused; a new one is started.
    assertFalse(packager.startPackager(null)!!.reused)
  }

  @Test
  fun scriptsRunThroughNpm() {
    // With scripts set, startPackager runs npm even though no React Native package is configured.
    configuration.scripts = "start:rn"
    configuration.arguments = "--port 1"
    val commandLine = (packager.startPackager(null)!!.processHandler as OSProcessHandler).commandLine
    assertTrue(commandLine is PtyCommandLine)
    assertEquals(listOf("run-script", "start:rn", "--", "--port", "1"), commandLine.parametersList)
    // No working directory is set, so the project's base path is used.
    assertEquals(dir, commandLine.workDirectory)
    assertEquals(":", commandLine.environment["REACT_DEBUGGER"])
  }

  @Test
  fun runTabShowsFactoryConsoleWithToolbar() {
    val handler = OSProcessHandler(GeneralCommandLine("node", "-e", ""))
    // The factory stored on the handler decides which console the run tab builds.
    handler.putUserData(PROCESS_RUNNER_FACTORY, TerminalProcessRunnerFactory)
    assertTrue(showHelperProcessRunContent("Packager", handler, environment) is TerminalExecutionConsole)
    val panel = ExecutionManager.getInstance(project).contentManager.descriptors.single().component
    // The run tab's panel holds a vertical toolbar on its west side.
    val toolbar = (panel.layout as BorderLayout).getLayoutComponent(BorderLayout.WEST) as ActionToolbar
    assertFalse(toolbar.horizontal)
    // The console's own action comes first, then Stop and Close.
    assertEquals(listOf("Clear All", "Stop process", "Close"), toolbar.group.actions.map { it.text })
    // Showing the content starts the handler's notifications.
    assertTrue(handler.isStartNotified)
  }

  @Test
  fun chromeDebugUrlPointsAtThePackagersDebuggerUi() {
    assertEquals("http://localhost:8081/debugger-ui", chromeDebugUrl(8081).toExternalForm())
  }
}
