// Plain stand-in for this host package.
package com.intellij.lang.javascript.buildTools.npm.rc

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.util.execution.ParametersListUtil
import java.io.File

enum class NpmCommand(val cliName: String) { RUN_SCRIPT("run-script") }

object NpmRunProfileState {
  /** `npm <command> <scripts> [-- <arguments>]` in the folder of the package.json, with the environment data applied. */
  fun createCommandLine(commandLine: GeneralCommandLine, debugPort: Int, interpreter: NodeJsInterpreter, nodeOptions: String,
                        packageManager: NodePackage, packageJsonPath: String, command: NpmCommand, scripts: String, arguments: String,
                        envData: EnvironmentVariablesData, project: Project): GeneralCommandLine {
    // debugPort, interpreter, nodeOptions and project are ignored and npm itself is run, while the
    // IDE's version launches npm through the Node interpreter.
    commandLine.exePath = packageManager.systemDependentPath
    commandLine.addParameter(command.cliName)
    commandLine.addParameters(ParametersListUtil.parse(scripts))
    if (arguments.isNotBlank()) {
      commandLine.addParameter("--")
      commandLine.addParameters(ParametersListUtil.parse(arguments))
    }
    envData.configureCommandLine(commandLine, true)
    return commandLine.withWorkDirectory(File(packageJsonPath).parent)
  }
}
