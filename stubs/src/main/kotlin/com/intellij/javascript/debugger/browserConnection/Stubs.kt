// Plain stand-in for this host package.
package com.intellij.javascript.debugger.browserConnection

import com.intellij.ide.browsers.WebBrowser
import com.intellij.openapi.util.Condition
import org.jetbrains.io.jsonRpc.Client

/**
 * Knows only clients put into its map directly, unlike IntelliJ's, which tracks browsers that
 * connect to the IDE.
 */
class BrowserConnectionManager {
  val clients = LinkedHashMap<Client, WebBrowser>()

  fun findClient(condition: Condition<Client>) = clients.keys.firstOrNull { condition.value(it) }

  fun getBrowser(client: Client) = clients[client]

  companion object {
    private val instance = BrowserConnectionManager()

    fun getInstance() = instance
  }
}
