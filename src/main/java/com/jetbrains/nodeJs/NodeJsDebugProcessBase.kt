/*
 * Shared Node.js debug process that defers breakpoint setup when breaking on the first line and
 * looks up source maps for V8 scripts. With isBreakOnFirstLine, checkCanInitBreakpoints returns
 * false. The first suspend without a breakpoint hit then initializes breakpoints once, guarded by
 * a VM key. It either reports a matching first-line breakpoint or resumes and skips the pause.
 * Source maps come from doFindSourceMap, which is called both before a script is added and during
 * suspend handling.
 */
package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionResult
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.debugger.JavaScriptDebuggerViewSupport
import com.intellij.javascript.debugger.SyntheticSuspendBreakpointInfo
import com.intellij.javascript.debugger.sourcemap.findSourceMapLocally
import com.intellij.javascript.debugger.sourcemap.getSourceMapUrl
import com.intellij.javascript.debugger.sourcemap.loadFromDataUri
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.util.io.URLUtil
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.io.File
import java.nio.file.Paths
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.SourceMap
import org.jetbrains.v8.V8Vm

abstract class NodeJsDebugProcessBase(session: XDebugSession,
                                      connection: VmConnection<Vm>,
                                      fileFinder: DebuggableFileFinder,
                                      private val isBreakOnFirstLine: Boolean,
                                      executionResult: ExecutionResult? = null)
  : JavaScriptDebugProcess<VmConnection<*>>(session, fileFinder, connection, executionResult) {

  override fun isFilesOnlyInLocalFileSystem() = true

  override fun createDebuggerViewSupport() = NodeJsDebuggerViewSupport(this)

  override fun isLineRelationshipComputable() = false

  /**
   * Keeps only the path of the IDE URL and wraps it as a local file URL.
   */
  override fun getBreakpointFileUrl(ideaUrl: String): Url {
    return Urls.newLocalFileUrl(VirtualFileManager.extractPath(ideaUrl))
  }

  /**
   * When breaking on the first line, setup waits for the first synthetic suspend in
   * getSyntheticSuspend.
   */
  override fun checkCanInitBreakpoints() = !isBreakOnFirstLine && super.checkCanInitBreakpoints()

  override fun beforeInitBreakpoints(vm: Vm) {
    if (Registry.`is`("js.debugger.v8.use.any.breakpoint", true)) {
      val jsFileExclude = "^(?:(?:file:\\/\\/)?\\/|(?:[\\w]:))(?!.+[\\/|\\\\]node_modules[\\/|\\\\].+).+\\.js$"
      // packaged plugin uses the built-in condition, otherwise it is read from the plugin sources
      val anyBreakpointCondition = if (V8Vm::class.java.getResource("")!!.protocol == "jar")
        ANY_BREAKPOINT_CONDITION
      else
        File(PathManager.getPreInstalledPluginsPath(),
             FileUtil.toSystemDependentName("JavaScriptDebugger/ChromeConnector/source/com/jetbrains/nodeJs/testCondition.js")).readText()
      lineBreakpointManager.setAnyFirstLineBreakpoint(vm, jsFileExclude, anyBreakpointCondition)
    }
    super.beforeInitBreakpoints(vm)
  }

  override fun getSyntheticSuspend(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? {
    val vm: Vm = context.getVm()
    // replace succeeds only while the key is still null, so this branch runs once per VM. Later
    // suspends, and those with breakpoints hit, go to processBreakpointsHit.
    if (isBreakOnFirstLine && context.breakpointsHit.isEmpty() && vm.replace(firstSyntheticSuspendProcessedKey, null, true)) {
      initBreakpoints()
      var breakpoint: XLineBreakpoint<*>? = null
      if (script.line == 0) {
        findSourceMap(vm, script)
        breakpoint = lineBreakpointManager.findTopFirstLineBreakpoints(context, script.url.toExternalForm())
          .firstOrNull { isActualBreakFile(it, script) }
      }
      // With no matching breakpoint the VM is resumed and the pause is skipped.
      return if (breakpoint == null) {
        resume(vm)
        SyntheticSuspendBreakpointInfo.SKIP
      }
      else
        SyntheticSuspendBreakpointInfo(breakpoint)
    }
    return processBreakpointsHit(context, script, { findSourceMap(vm, it) })
  }

  override fun findSourceMapBeforeAdd(vm: Vm, script: Script, sourceMapUrl: String?): SourceMap? {
    // Only a V8 VM that is not bootstrapped, lacks debugger support, and has a script with neither
    // a map URL nor a map takes this path; everything else goes to the base class.
    if (sourceMapUrl == null && script.sourceMap == null && vm is V8Vm && !vm.bootstrapped && !vm.hasJbDebuggerSupport) {
      return doFindSourceMap(vm, script)
    }
    return super.findSourceMapBeforeAdd(vm, script, sourceMapUrl)
  }

  private fun doFindSourceMap(vm: Vm, script: Script): SourceMap? {
    if (script.sourceMap == null) {
      // A VM that reports source map URLs itself needs no lookup here.
      if ((vm as? V8Vm)?.isAbleToReportSourceMapUrl ?: false) {
        return null
      }

      val url = script.url
      if (url.isInLocalFileSystem && !isModuleName(url)) {
        // local scripts: the source map is looked up next to the file
        return findSourceMapLocally(script, this)
      }

      var sourceMapData: CharSequence? = null
      var entry: Url? = null
      // Core modules and non-local scripts are resolved to a file through the file finder.
      val scriptFile = findFile(script)
      if (scriptFile != null) {
        var sourceMapUrl = getSourceMapUrl(scriptFile)
        if (sourceMapUrl == null) {
          // A sibling ".map" file counts only if it is not more than 100 older than the script:
          // map 1000 and script 1150 gives 1100 < 1150, so null.
          val mapFile = scriptFile.parent.findChild(scriptFile.name + ".map")
          if (mapFile == null || mapFile.timeStamp + 100 < scriptFile.timeStamp) {
            return null
          }
          entry = Urls.newLocalFileUrl(mapFile)
        }
        else if (sourceMapUrl.isEmpty()) {
          return null
        }
        else {
          if (URLUtil.isDataUri(sourceMapUrl)) {
            // Inline data is decoded directly and entry stays null.
            sourceMapData = loadFromDataUri(sourceMapUrl, url)
          }
          else {
            val path = Paths.get(sourceMapUrl)
            if (!path.isAbsolute) {
              // relative source map URL is resolved against the script's directory
              sourceMapUrl = scriptFile.parent.path + '/' + sourceMapUrl
            }
            // The canonical path removes ".." segments, so "/srv/lib/../app.js.map" becomes
            // "/srv/app.js.map".
            entry = Urls.newLocalFileUrl(FileUtil.toCanonicalPath(sourceMapUrl, '/'))
          }
        }

        // Exactly one of entry and sourceMapData is set when this line is reached.
        return decodeSourceMap(entry, sourceMapData, script)
      }
    }
    // Reached when the script already has a map or no file was found for it.
    return null
  }

  private fun findSourceMap(vm: Vm, script: Script) {
    // Only a map that is found is registered on the VM for the script.
    doFindSourceMap(vm, script)?.let {
      sourceMapFound(vm, it, script)
    }
  }
}

/** True only while the module's top level runs for the first time. */
const val ANY_BREAKPOINT_CONDITION = "typeof module === 'object' && !module.loaded"

/** Set on the VM once its first synthetic suspend is handled. */
val firstSyntheticSuspendProcessedKey = Key.create<Boolean>("js.debugger.node.first.synthetic.suspend.processed")

class NodeJsDebuggerViewSupport(process: NodeJsDebugProcessBase) : JavaScriptDebuggerViewSupport(process)

/** The debug process over the older V8 protocol. */
class NodeJsDebugProcess(session: XDebugSession, connection: VmConnection<Vm>, fileFinder: DebuggableFileFinder, isBreakOnFirstLine: Boolean,
                         executionResult: ExecutionResult?)
  : NodeJsDebugProcessBase(session, connection, fileFinder, isBreakOnFirstLine, executionResult)
