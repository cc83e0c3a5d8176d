package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import java.net.InetSocketAddress

/**
 * A run configuration that [NodeDebugProgramRunner] debugs.
 */
interface NodeJSDebuggableConfiguration {
  /** The address to debug on, or null for a free port on localhost. */
  fun computeDebugAddress(state: RunProfileState): InetSocketAddress?

  /** The configuration's own debug process, or null for the runner's default. */
  fun createDebugProcess(socketAddress: InetSocketAddress, session: XDebugSession, executionResult: ExecutionResult,
                         environment: ExecutionEnvironment): XDebugProcess?

  fun createFileFinder(project: Project): DebuggableFileFinder
}
