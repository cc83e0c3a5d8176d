/*
 * Checks that findVm asks only clients connected from Chrome, and that it hands back the
 * DebuggerService VM for that client and tab id: the same VM on repeated calls and a different one
 * for another tab.
 */
package com.jetbrains.debugger.wip.extension

import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.javascript.debugger.browserConnection.BrowserConnectionManager
import org.jetbrains.io.jsonRpc.Client
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ScriptSourceUrlAppenderTest {
  @Test
  fun findVmAsksOnlyChromeClients() {
    val clients = BrowserConnectionManager.getInstance().clients
    clients[Client()] = WebBrowser(BrowserFamily.FIREFOX)
    assertNull(findVm(7))
    val chrome = Client()
    clients[chrome] = WebBrowser(BrowserFamily.CHROME)
    val vm = findVm(7)
    assertSame(getDebuggerService().getVm(7, chrome), vm)
    assertSame(vm, findVm(7))
    assertNotSame(vm, findVm(8))
  }
}
