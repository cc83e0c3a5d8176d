// Plain stand-in for this host package.
package com.intellij.execution

import com.intellij.execution.executors.Executor
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project

class ExecutionException(message: String, cause: Throwable? = null) : Exception(message, cause)

interface ExecutionResult {
  val processHandler: ProcessHandler
}

class DefaultExecutionResult(override val processHandler: ProcessHandler) : ExecutionResult

class RunContentManager {
  val descriptors = ArrayList<RunContentDescriptor>()

  fun showRunContent(executor: Executor, descriptor: RunContentDescriptor) {
    descriptors.add(descriptor)
    descriptor.processHandler?.let { if (!it.isStartNotified) it.startNotify() }
  }
}

class ExecutionManager {
  val contentManager = RunContentManager()

  companion object {
    fun getInstance(project: Project) =
      project.services.getOrPut(ExecutionManager::class.java, ::ExecutionManager) as ExecutionManager
  }
}
