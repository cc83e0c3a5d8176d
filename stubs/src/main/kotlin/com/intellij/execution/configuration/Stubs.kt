// Plain stand-in for this host package.
package com.intellij.execution.configuration

import com.intellij.execution.configurations.GeneralCommandLine

class EnvironmentVariablesData private constructor(val envs: Map<String, String>, val isPassParentEnvs: Boolean) {
  /**
   * Ignores consoleParentEnvs; the platform uses it for parent-environment kind.
   */
  fun configureCommandLine(commandLine: GeneralCommandLine, consoleParentEnvs: Boolean) {
    commandLine.environment.putAll(envs)
    commandLine.isPassParentEnvironment = isPassParentEnvs
  }

  companion object {
    fun create(envs: Map<String, String>, passParentEnvs: Boolean) = EnvironmentVariablesData(envs, passParentEnvs)
  }
}
