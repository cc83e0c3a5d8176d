/*
 * Finds the debugger VM for a browser tab by walking the open browser connections, checking only
 * Chrome-family browsers. The Ref carries the VM found inside the callback back out to the caller.
 */
package com.jetbrains.debugger.wip.extension

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.javascript.debugger.browserConnection.BrowserConnectionManager
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Ref
import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.wip.WipVm

private const val UUID = "FDFA6052-1C12-4655-B658-0DBF2414422D"

internal fun findVm(tabId: Int): WipVm? {
  val result = Ref.create<WipVm>()
  val browserConnectionManager = BrowserConnectionManager.getInstance()
  browserConnectionManager.findClient(object : Condition<Client> {
    override fun value(it: Client): Boolean {
      val browser = browserConnectionManager.getBrowser(it)
      if (browser != null && browser.family == BrowserFamily.CHROME) {
        result.set(getDebuggerService().getVm(tabId, it))
      }
      // The condition is satisfied once a VM has been stored, so the result is null if no Chrome
      // client has a VM for the tab.
      return !result.isNull
    }
  })
  return result.get()
}
