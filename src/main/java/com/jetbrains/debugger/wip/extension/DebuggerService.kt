package com.jetbrains.debugger.wip.extension

import com.intellij.openapi.components.ServiceManager
import org.jetbrains.io.jsonRpc.Client
import org.jetbrains.wip.WipVm

/**
 * The VMs that debug browser tabs through the browser-extension connections, one per client and tab.
 */
class DebuggerService {
  /**
   * Guarded by its own lock, since a HashMap is not thread-safe.
   */
  private val vms = HashMap<Pair<Client, Int>, WipVm>()

  /**
   * Creates a VM on the first call for a client and tab and returns that same VM after.
   */
  fun getVm(tabId: Int, client: Client): WipVm = synchronized(vms) { vms.getOrPut(client to tabId) { WipVm() } }
}

internal fun getDebuggerService(): DebuggerService = ServiceManager.getService(DebuggerService::class.java)
