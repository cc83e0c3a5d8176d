// Plain stand-in for the host's package com.intellij.execution.executors.
package com.intellij.execution.executors

open class Executor(val id: String)

class DefaultDebugExecutor : Executor(EXECUTOR_ID) {
  companion object {
    const val EXECUTOR_ID = "Debug"
  }
}
