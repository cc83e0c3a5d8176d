// Plain stand-in for this host package.
package com.intellij.execution.executors

open class Executor(val id: String)

class DefaultDebugExecutor : Executor(EXECUTOR_ID) {
  companion object {
    const val EXECUTOR_ID = "Debug"
  }
}
