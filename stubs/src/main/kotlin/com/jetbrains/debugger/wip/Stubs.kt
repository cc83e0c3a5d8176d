// Plain stand-in for this host package.
package com.jetbrains.debugger.wip

import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.wip.WipVm
import java.net.InetSocketAddress
import java.net.URL
import kotlin.concurrent.thread

/** Reaches Node's inspector and its first target; no protocol beyond that. */
class WipLocalVmConnection : VmConnection<Vm>() {
  var webSocketDebuggerUrl: String? = null

  fun open(address: InetSocketAddress) {
    thread(isDaemon = true) {
      var error: Exception? = null
      repeat(50) {
        try {
          val targets = URL("http://${address.hostString}:${address.port}/json/list").readText()
          webSocketDebuggerUrl = Regex("\"webSocketDebuggerUrl\"\\s*:\\s*\"([^\"]+)\"").find(targets)!!.groupValues[1]
          vmResult.setResult(WipVm())
          return@thread
        }
        catch (e: Exception) {
          error = e
          Thread.sleep(100)
        }
      }
      vmResult.setError(error.toString())
    }
  }
}
