// Plain stand-in for the host's package org.jetbrains.debugger.sourcemap.
package org.jetbrains.debugger.sourcemap

import com.intellij.util.Url

class SourceMap(val url: Url, val text: String)
