// Plain stand-in for this host package.
package org.jetbrains.debugger.sourcemap

import com.intellij.util.Url

class SourceMap(val url: Url, val text: String)
