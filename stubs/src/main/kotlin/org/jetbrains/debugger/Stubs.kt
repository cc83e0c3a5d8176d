// Plain stand-in for this host package.
package org.jetbrains.debugger

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.Url
import org.jetbrains.debugger.sourcemap.SourceMap

open class Vm : UserDataHolderBase() {
  var isSuspended = true
    private set

  fun resume() { isSuspended = false }
}

class Script(val url: Url, val line: Int) {
  var sourceMap: SourceMap? = null
}

open class SuspendContext<V : Vm>(private val vm: V, val breakpointsHit: List<Any> = emptyList()) {
  fun getVm() = vm
}

interface DebugEventListener
