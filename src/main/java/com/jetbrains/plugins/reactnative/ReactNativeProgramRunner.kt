/*
 * Shows a helper process, such as the packager, in the run content area and builds the Chrome
 * debugger URL. showHelperProcessRunContent creates a console from the runner factory stored on
 * the handler, falling back to the viewer factory. It places the console beside a vertical toolbar
 * holding the console's own actions plus stop and close actions, attaches the console to the
 * process and shows the descriptor with the environment's executor.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.ExecutionManager
import com.intellij.execution.actions.StopProcessAction
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.actions.CloseAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.util.Url
import com.intellij.util.Urls
import icons.JavaScriptLanguageIcons
import java.awt.BorderLayout
import javax.swing.JPanel

fun showHelperProcessRunContent(header: String,
                                runHandler: ProcessHandler, environment: ExecutionEnvironment): ConsoleView {
    val processRunnerFactory = runHandler.getUserData(PROCESS_RUNNER_FACTORY) ?: ViewerProcessRunnerFactory
    val project = environment.project
    val consoleView = processRunnerFactory.createConsoleView(project, runHandler)
    val toolbarActions = DefaultActionGroup()
    val panel = JPanel(BorderLayout())
    panel.add(consoleView.component, BorderLayout.CENTER)
    // Passing false makes the toolbar vertical, matching its placement on the WEST edge of the
    // panel.
    val toolbar = ActionManager.getInstance().createActionToolbar("ReactNativeRunner", toolbarActions, false)
    toolbar.setTargetComponent(consoleView.component)
    panel.add(toolbar.component, BorderLayout.WEST)
    val descriptor = RunContentDescriptor(consoleView, runHandler, panel, header, JavaScriptLanguageIcons.Logos.Jsx_16)
    // The actions are added only after the descriptor exists because CloseAction needs the
    // descriptor. The group is already bound to the toolbar, so the later additions still appear.
    toolbarActions.addAll(*consoleView.createConsoleActions())
    toolbarActions.add(StopProcessAction("Stop process", "Stop process", runHandler))
    toolbarActions.add(CloseAction(environment.executor, descriptor, environment.project))
    consoleView.attachToProcess(runHandler)
    ExecutionManager.getInstance(environment.project).contentManager.showRunContent(environment.executor, descriptor)
    return consoleView
}

fun chromeDebugUrl(packagerPort: Int): Url {
    // For port 8081 this gives an http URL with authority localhost:8081 and path /debugger-ui.
    return Urls.newHttpUrl("localhost:$packagerPort", "/debugger-ui")
}
