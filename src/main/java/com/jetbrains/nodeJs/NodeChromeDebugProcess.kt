/*
 * Builds the regular expression that matches a script URL's file path, and defines the Node debug
 * process that works over the inspector protocol. The regex is anchored at the end, and how its
 * front part is built depends on the path's shape: a bare file name, a path inside node_modules,
 * or a path that is or is not behind a symbolic link. The debug process also adds a separate
 * language console tab, and keeps that console in the session's user data under a key.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewImpl
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.escapePath
import com.intellij.openapi.util.Key
import com.intellij.util.PathUtilRt
import com.intellij.util.Url
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.WipLocalVmConnection
import java.nio.file.Paths

private const val JS_LANGUAGE_CONSOLE_ID = "js.language.debugger.console"

internal val JS_LANGUAGE_CONSOLE_KEY = Key.create<ConsoleView>("js.language.debugger.console.view")

/**
 * Escaped path fragments are appended to one builder, and every branch ends the pattern with '$',
 * so a match must reach the end of the candidate path.
 */
fun _createFilePathRegExp(url: Url, removeExtIfNotJs: Boolean, debugProcess: JavaScriptDebugProcess<*>): String {
  val builder = StringBuilder()
  val urlPath = url.path
  val fileName = PathUtilRt.getFileName(urlPath)

  // a bare file name without directories is matched exactly
  if (urlPath == fileName) {
    builder.append('^')
    escapePath(true, builder, fileName)
    return builder.append('$').toString()
  }

  // The search ignores case and checks both slash styles, so the same rule works for Unix and
  // Windows paths.
  val nodeModulesPos = urlPath.indexOfAny(listOf("/node_modules/", "\\node_modules\\"), 0, true)
  if (nodeModulesPos >= 0) {
    // node_modules files are matched from the node_modules segment to the end
    escapePath(true, builder, urlPath, nodeModulesPos)
    return builder.append('$').toString()
  }

  // A path that does not exist or cannot be resolved throws here and is treated the same as having
  // no separate real path.
  var realFilePath = try {
    Paths.get(urlPath).toRealPath()
  }
  catch (ignored: Throwable) {
    null
  }

  // The real path is kept only when it differs from the given path, as it does for a symbolic
  // link; only then is the alternation group built.
  if (realFilePath == Paths.get(urlPath)) {
    realFilePath = null
  }

  // With no real path, the pattern needs an absolute root, either an optional file URL prefix with
  // a slash or a drive letter. It also refuses any path with a node_modules segment, so these
  // files stay with the branch above.
  if (realFilePath == null) {
    builder
        .append('^')
        // platform independent
        .append("(?:(?:file:\\/\\/)?\\/|(?:[\\w]:))")
        .append("(?!.+[\\/|\\\\]node_modules[\\/|\\\\].+)")
        .append(".+[/\\\\]")
  }
  else {
    // Opens a group that is closed after the real path is appended, so either the separator plus
    // file name or the full real path can match.
    builder.append('(')
    builder.append("[/\\\\]")
  }

  var pathRelativeToSourceMap = debugProcess.preloadedSourceMaps.scriptUrlToRelativePath.get(url)
  var addAnyExtensionRegExp = false
  // With no source map entry, only the file name is used. Example: "/app/src/main.ts" with
  // removeExtIfNotJs gives "main." plus "[a-zA-Z0-9]+", so main.js also matches. Names ending in
  // ".js" or "." stay whole, and so does a leading-dot name like ".babelrc", because its index is
  // 0.
  if (pathRelativeToSourceMap == null) {
    pathRelativeToSourceMap = fileName
    if (removeExtIfNotJs && !pathRelativeToSourceMap.endsWith(".js") && !pathRelativeToSourceMap.endsWith('.')) {
      val extensionIndex = fileName.lastIndexOf('.')
      if (extensionIndex > 0) {
        pathRelativeToSourceMap = pathRelativeToSourceMap.substring(0, extensionIndex + 1)
        addAnyExtensionRegExp = true
      }
    }
  }

  escapePath(true, builder, pathRelativeToSourceMap)
  if (addAnyExtensionRegExp) {
    builder.append("[a-zA-Z0-9]+")
  }

  if (realFilePath != null) {
    builder.append('|')
    escapePath(true, builder, realFilePath.toString())
    builder.append(')')
  }

  return builder.append('$').toString()
}

/** The debug process over Node's inspector protocol; the program is started paused on its first line. */
class NodeChromeDebugProcess(session: XDebugSession, fileFinder: DebuggableFileFinder, connection: WipLocalVmConnection,
                             executionResult: ExecutionResult?)
  : NodeJsDebugProcessBase(session, connection, fileFinder, true, executionResult) {
  /**
   * Stores the console view in the session under JS_LANGUAGE_CONSOLE_KEY so other code can reach
   * it, then shows it in the debugger UI as a tab titled "Console".
   */
  fun addLanguageConsoleTab() {
    val consoleView = ConsoleViewImpl(session.project, false)
    session.putUserData(JS_LANGUAGE_CONSOLE_KEY, consoleView)
    session.ui.addContent(session.ui.createContent(JS_LANGUAGE_CONSOLE_ID, consoleView.component, "Console"))
  }
}
