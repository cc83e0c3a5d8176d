// Plain stand-in for this host package.
package org.jetbrains.debugger.connection

import com.intellij.openapi.util.Condition
import io.netty.bootstrap.Bootstrap
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.DebugEventListener
import org.jetbrains.debugger.Vm
import java.net.InetSocketAddress

abstract class VmConnection<T : Vm> {
  /** The VM once connected, or the connection's error. */
  val vmResult = AsyncPromise<T>()
  val vm: T? get() = try { vmResult.blockingGet(0) } catch (e: Exception) { null }
}

abstract class RemoteVmConnection<T : Vm> : VmConnection<T>() {
  val debugEventListener = object : DebugEventListener {}

  abstract fun createBootstrap(address: InetSocketAddress, vmResult: AsyncPromise<T>): Bootstrap

  fun open(address: InetSocketAddress, stopCondition: Condition<String>? = null) {
    // Makes one attempt and ignores stopCondition, while IntelliJ's connection retries until that
    // condition holds.
    createBootstrap(address, vmResult).connect(address).addListener { if (!it.isSuccess) vmResult.setError(it.cause().toString()) }
  }
}
