// Plain stand-in for the host's package com.intellij.xdebugger.breakpoints.
package com.intellij.xdebugger.breakpoints

class XLineBreakpoint<P>(val fileUrl: String, val line: Int)
