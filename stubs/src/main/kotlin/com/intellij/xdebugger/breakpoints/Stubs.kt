// Plain stand-in for this host package.
package com.intellij.xdebugger.breakpoints

class XLineBreakpoint<P>(val fileUrl: String, val line: Int)
