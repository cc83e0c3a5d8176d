/*
 * Defines how a helper process is launched and shown: a factory supplies the command line, wraps
 * it in a process handler and builds the console that displays it. The viewer factory pairs a
 * plain command line with a ConsoleViewImpl, and the terminal factory pairs a PtyCommandLine with
 * a terminal console bound to the handler. A factory stored on a handler under
 * PROCESS_RUNNER_FACTORY decides which console the run tab shows.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.configurations.PtyCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewImpl
import com.intellij.execution.ui.TerminalExecutionConsole
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/**
 * Makes the command line, process handler and console of a helper process.
 */
interface ProcessRunnerFactory {
    fun createCommandLine(): GeneralCommandLine

    /**
     * The default handler is the same for both factories; only the command line and the console
     * differ.
     */
    fun createProcessHandler(commandLine: GeneralCommandLine): ProcessHandler {
        return OSProcessHandler(commandLine)
    }

    fun createConsoleView(project: Project, processHandler: ProcessHandler): ConsoleView
}

object ViewerProcessRunnerFactory : ProcessRunnerFactory {
    override fun createCommandLine() = GeneralCommandLine()

    override fun createConsoleView(project: Project, processHandler: ProcessHandler): ConsoleView = ConsoleViewImpl(project, true)
}

object TerminalProcessRunnerFactory : ProcessRunnerFactory {
    override fun createCommandLine() = PtyCommandLine()

    override fun createConsoleView(project: Project, processHandler: ProcessHandler): ConsoleView = TerminalExecutionConsole(project, processHandler)
}

val PROCESS_RUNNER_FACTORY = Key.create<ProcessRunnerFactory>("react.native.process.runner.factory")
