// Plain stand-in for this host package.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.executors.Executor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import java.io.File

open class GeneralCommandLine(vararg command: String) {
  var exePath: String? = command.firstOrNull()
  val parametersList = command.drop(1).toMutableList()
  val environment = LinkedHashMap<String, String>()
  var workDirectory: File? = null
  var isPassParentEnvironment = true

  fun withEnvironment(key: String, value: String) = apply { environment[key] = value }
  fun withWorkDirectory(path: String?) = apply { workDirectory = path?.let(::File) }
  fun addParameter(parameter: String) { parametersList.add(parameter) }
  fun addParameters(parameters: List<String>) { parametersList.addAll(parameters) }

  fun createProcess(): Process {
    // Unlike the platform, which keeps stderr separate unless asked, this stub always merges
    // stderr into stdout.
    val builder = ProcessBuilder(listOf(exePath!!) + parametersList).directory(workDirectory).redirectErrorStream(true)
    if (!isPassParentEnvironment) builder.environment().clear()
    builder.environment().putAll(environment)
    return builder.start()
  }
}

/** No pseudo-terminal here: a plain command line. */
class PtyCommandLine : GeneralCommandLine()

interface RunnerSettings

fun interface RunProfile {
  fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState?
}

interface RunProfileState {
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult?
}
