// Plain stand-in for this host package.
package org.jetbrains.v8

import io.netty.channel.Channel
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Vm

open class V8Vm : Vm() {
  open val bootstrapped = false
  open val hasJbDebuggerSupport = false
  open val isAbleToReportSourceMapUrl = false
}

class StandaloneV8Vm(channel: Channel, listener: DebugEventListener, vmResult: AsyncPromise<*>, debugLogFileSuffix: String) : V8Vm() {
  /**
   * Settles vmResult at construction and ignores the channel, so no V8 protocol runs, unlike the
   * real VM.
   */
  init {
    @Suppress("UNCHECKED_CAST")
    (vmResult as AsyncPromise<Vm>).setResult(this)
  }
}
