// The host's part of the README's start: runs the plug-in's jobs as the IDE would.
package example

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.nodejs.debug.NodeDebugRunConfiguration
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.debugger.wip.WipLocalVmConnection
import com.jetbrains.plugins.reactnative.ReactNativePackager
import com.jetbrains.plugins.reactnative.ReactNativePackagerConfiguration
import com.jetbrains.plugins.reactnative.chromeDebugUrl
import com.jetbrains.plugins.reactnative.showHelperProcessRunContent
import java.io.File
import kotlin.system.exitProcess

/**
 * Dispatches on the first argument; no arguments or an unknown one prints the usage line.
 */
fun main(args: Array<String>) {
  when (args.firstOrNull()) {
    "debug" -> debug(File(args[1]).absoluteFile)
    "packager" -> packager(args.drop(1))
    else -> println("usage: debug <file.js> | packager <project dir> <packager package dir> [packager arguments]")
  }
  // Reached only when debug or packager returns normally; an exception thrown above skips this
  // explicit exit.
  exitProcess(0)
}

/**
 * Runs the file under the Debug executor as the IDE would, waits for the run content and for the
 * VM connection, prints what was reached, then destroys the process and disposes the project.
 */
fun debug(file: File) {
  // The script's folder becomes the project base.
  val project = Project(file.parent)
  val profile = NodeDebugRunConfiguration(project, file.path)
  val executor = DefaultDebugExecutor()
  // The runner is the first registered one that accepts the Debug executor for this profile; the
  // !! fails at once when none does.
  val descriptor = ProgramRunner.getRunner(executor.id, profile)!!.execute(ExecutionEnvironment(executor, profile, project)).blockingGet(10_000)!!
  val session = XDebuggerManager.getInstance(project).currentSession!!
  val process = session.debugProcess as JavaScriptDebugProcess<*>
  println("debug process: ${process.javaClass.simpleName}")
  val connection = process.connection as WipLocalVmConnection
  // Waits for the inspector connection, so the target URL is known before it is printed.
  connection.vmResult.blockingGet(10_000)
  println("inspector target: ${connection.webSocketDebuggerUrl}")
  println("session tabs: ${session.ui.contents.map { it.id }}")
  // The debugged process is destroyed before the project it belongs to is disposed.
  descriptor.processHandler!!.destroyProcess()
  project.dispose()
}

fun packager(args: List<String>) {
  val project = Project(File(args[0]).absolutePath)
  val configuration = ReactNativePackagerConfiguration.getInstance(project)
  // An empty second argument leaves no package, which makes startPackager return null below.
  configuration.reactNativePackage = args.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { NodePackage(File(it).absolutePath) }
  // Arguments containing a space are quoted so they stay one word in the single string: [--port,
  // 8088, a b] becomes --port 8088 "a b".
  configuration.arguments = args.drop(2).joinToString(" ") { if (' ' in it) "\"$it\"" else it }
  val packager = ReactNativePackager.getInstance(project)
  val state = packager.startPackager(null)
  if (state == null) {
    println("no packager was started: no React Native package is set")
    return
  }
  // The profile's state is null; the environment exists only so the run tab can be shown.
  val environment = ExecutionEnvironment(Executor("Run"), RunProfile { _, _ -> null }, project)
  showHelperProcessRunContent("React Native Packager", state.processHandler, environment)
  try {
    // Waits up to a minute for the packager's ready promise; an early exit or a timeout lands in
    // the catch.
    state.promise.blockingGet(60_000)
    println("packager ready")
  }
  catch (e: Exception) {
    println("packager ended before it was ready: ${e.message}")
  }
  // Prints whether a second start handed back the running packager instead of starting another.
  println("second start reused = ${packager.startPackager(null)?.reused}")
  // The port is the argument after --port, else 8081: [dir, pkg, --port, 8088] gives 8088.
  val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8081
  println("debugger UI: ${chromeDebugUrl(port).toExternalForm()}")
  project.dispose()
  // Disposing the project is what ends the packager; this waits up to five seconds for that and
  // prints whether it happened.
  println("packager process ended: ${state.processHandler.waitFor(5_000)}")
}
