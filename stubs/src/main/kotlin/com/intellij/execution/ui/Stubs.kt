// Plain stand-in for this host package.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JTextArea

interface ConsoleView {
  val component: JComponent
  fun createConsoleActions(): Array<AnAction>
  fun attachToProcess(processHandler: ProcessHandler)
}

/** Keeps the attached process's output in a text area. */
open class ConsoleViewImpl(project: Project, viewer: Boolean) : ConsoleView {
  override val component = JTextArea()

  /**
   * Only Clear All here; the platform console returns several actions.
   */
  override fun createConsoleActions() = arrayOf(AnAction("Clear All"))

  override fun attachToProcess(processHandler: ProcessHandler) {
    processHandler.addProcessListener(object : ProcessAdapter() {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        synchronized(component) { component.append(event.text) }
      }
    })
  }
}

/**
 * A plain text area here that ignores processHandler, unlike the platform's terminal emulator.
 */
class TerminalExecutionConsole(project: Project, processHandler: ProcessHandler) : ConsoleViewImpl(project, false)

class RunContentDescriptor(console: ConsoleView?, val processHandler: ProcessHandler?, val component: JComponent, displayName: String, icon: Icon?)

class Content(val id: String, component: JComponent, displayName: String)

class RunnerLayoutUi {
  val contents = ArrayList<Content>()

  fun createContent(id: String, component: JComponent, displayName: String) = Content(id, component, displayName)
  fun addContent(content: Content) { contents.add(content) }
}
