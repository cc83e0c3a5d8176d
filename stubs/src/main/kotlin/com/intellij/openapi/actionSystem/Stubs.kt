// Plain stand-in for this host package.
package com.intellij.openapi.actionSystem

import javax.swing.JComponent
import javax.swing.JPanel

open class AnAction(val text: String? = null)

class DefaultActionGroup {
  val actions = ArrayList<AnAction>()

  fun add(action: AnAction) { actions.add(action) }
  fun addAll(vararg actions: AnAction) { this.actions.addAll(actions) }
}

/**
 * An empty panel that only stores the group and shows no buttons, unlike IntelliJ's toolbar, which
 * renders its actions.
 */
class ActionToolbar(place: String, val group: DefaultActionGroup, val horizontal: Boolean) : JPanel() {
  val component: JComponent get() = this
  var target: JComponent? = null

  fun setTargetComponent(component: JComponent) { target = component }
}

class ActionManager {
  fun createActionToolbar(place: String, group: DefaultActionGroup, horizontal: Boolean) = ActionToolbar(place, group, horizontal)

  companion object {
    fun getInstance() = ActionManager()
  }
}
