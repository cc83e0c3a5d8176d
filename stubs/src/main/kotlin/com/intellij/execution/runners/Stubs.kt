// Plain stand-in for this host package.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.executors.Executor
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.components.registeredInPluginXml
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise

class ExecutionEnvironment(val executor: Executor, val runProfile: RunProfile, val project: Project)

interface ProgramRunner<S : RunnerSettings> {
  fun getRunnerId(): String
  fun canRun(executorId: String, profile: RunProfile): Boolean
  fun execute(environment: ExecutionEnvironment): Promise<RunContentDescriptor>

  /**
   * Each getRunner call builds new runners by reflection, where the platform returns its one
   * registered instance.
   */
  companion object {
    /** The first runner registered in a plugin.xml that can run the profile. */
    fun getRunner(executorId: String, profile: RunProfile) = registeredInPluginXml("programRunner", "implementation")
      .map { Class.forName(it).getDeclaredConstructor().newInstance() as ProgramRunner<*> }
      .firstOrNull { it.canRun(executorId, profile) }
  }
}

abstract class AsyncProgramRunner<S : RunnerSettings> : ProgramRunner<S> {
  protected abstract fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor>

  override fun execute(environment: ExecutionEnvironment) =
    execute(environment, environment.runProfile.getState(environment.executor, environment)!!)
}

interface DebuggableRunProfileState : RunProfileState {
  fun execute(port: Int): Promise<ExecutionResult>
}
