// Plain stand-in for this host package.
package com.intellij.javascript.debugger.sourcemap

import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.sourcemap.SourceMap
import java.io.File
import java.net.URLDecoder
import java.util.Base64

/** The value of the file's last `//# sourceMappingURL=` comment, or null. */
fun getSourceMapUrl(file: VirtualFile) =
  Regex("//[#@] sourceMappingURL=(\\S*)").findAll(file.file.readText()).lastOrNull()?.groupValues?.get(1)

fun loadFromDataUri(uri: String, url: Url): CharSequence? {
  val header = uri.substringBefore(',')
  val data = uri.substringAfter(',', "")
  return if (header.endsWith(";base64")) String(Base64.getDecoder().decode(data)) else URLDecoder.decode(data, Charsets.UTF_8)
}

/** The `.map` file beside a local script. */
fun findSourceMapLocally(script: Script, process: JavaScriptDebugProcess<*>): SourceMap? =
  File(script.url.path + ".map").takeIf { it.exists() }?.let { SourceMap(script.url.copy(path = it.path), it.readText()) }
