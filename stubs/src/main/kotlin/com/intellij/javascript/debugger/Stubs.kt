// Plain stand-in for this host package.
package com.intellij.javascript.debugger

import com.intellij.execution.ExecutionResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.debugger.sourcemap.SourceMap
import java.io.File

interface DebuggableFileFinder {
  fun findFile(url: Url, project: Project, findByName: Boolean, sourceContent: String?, script: Script?): VirtualFile?
  fun getRemoteUrls(file: VirtualFile): List<Url>
}

open class LocalFileSystemFileFinder : DebuggableFileFinder {
  override fun findFile(url: Url, project: Project, findByName: Boolean, sourceContent: String?, script: Script?) =
    doFindFile(url, project, findByName, sourceContent, script)

  open fun doFindFile(url: Url, project: Project, findByName: Boolean, sourceContent: String?, script: Script?): VirtualFile? =
    LocalFileSystem.getInstance().findFileByPath(url.path)

  override fun getRemoteUrls(file: VirtualFile) = listOf(Urls.newLocalFileUrl(file))

  fun getCachedRemoteUrls(file: VirtualFile): List<Url>? = null
}

/**
 * Ignores the project and the mappings and finds files only by local path, while the IDE's finder
 * also resolves URLs through those mappings.
 */
class DebuggableFileFinderImpl(project: Project, mappings: Map<String, String>?) : LocalFileSystemFileFinder()

/** A non-local URL's path is looked up under the project's base path, else by the parent. */
class RemoteDebuggingFileFinder(private val parent: DebuggableFileFinder) : DebuggableFileFinder by parent {
  override fun findFile(url: Url, project: Project, findByName: Boolean, sourceContent: String?, script: Script?) =
    (if (url.isInLocalFileSystem) null else LocalFileSystem.getInstance().findFileByPath(project.basePath + url.path))
      ?: parent.findFile(url, project, findByName, sourceContent, script)
}

/** Escapes the regular-expression metacharacters of [path] from [start]; with [anySeparator], `/` and `\` match either. */
fun escapePath(anySeparator: Boolean, builder: StringBuilder, path: String, start: Int = 0) {
  for (c in path.substring(start)) {
    when {
      anySeparator && (c == '/' || c == '\\') -> builder.append("[\\/\\\\]")
      c in "\\.[]{}()*+?^$|" -> builder.append('\\').append(c)
      else -> builder.append(c)
    }
  }
}

open class JavaScriptDebuggerViewSupport(val process: JavaScriptDebugProcess<*>)

class SyntheticSuspendBreakpointInfo(val breakpoint: XLineBreakpoint<*>?) {
  companion object {
    val SKIP = SyntheticSuspendBreakpointInfo(null)
  }
}

class PreloadedSourceMaps {
  val scriptUrlToRelativePath = HashMap<Url, String>()
}

class LineBreakpointManager {
  val breakpoints = ArrayList<XLineBreakpoint<*>>()
  /** The VM's any-first-line breakpoint: its URL pattern and condition. */
  val anyFirstLineBreakpoints = HashMap<Vm, Pair<String, String>>()

  fun setAnyFirstLineBreakpoint(vm: Vm, urlRegExp: String, condition: String) { anyFirstLineBreakpoints[vm] = urlRegExp to condition }

  fun findTopFirstLineBreakpoints(context: SuspendContext<*>, url: String) = breakpoints.filter { it.line == 0 && it.fileUrl == url }
}

abstract class JavaScriptDebugProcess<C : VmConnection<*>>(session: XDebugSession, val fileFinder: DebuggableFileFinder, val connection: C,
                                                           private val executionResult: ExecutionResult?) : XDebugProcess(session) {
  override val processHandler get() = executionResult?.processHandler
  val preloadedSourceMaps = PreloadedSourceMaps()
  val lineBreakpointManager = LineBreakpointManager()

  open fun isFilesOnlyInLocalFileSystem() = false
  open fun createDebuggerViewSupport() = JavaScriptDebuggerViewSupport(this)
  open fun isLineRelationshipComputable() = true
  open fun getBreakpointFileUrl(ideaUrl: String) = Url(ideaUrl, false)
  open fun checkCanInitBreakpoints() = true
  open fun beforeInitBreakpoints(vm: Vm) {}
  open fun getSyntheticSuspend(context: SuspendContext<*>, script: Script): SyntheticSuspendBreakpointInfo? = null
  open fun findSourceMapBeforeAdd(vm: Vm, script: Script, sourceMapUrl: String?): SourceMap? = null

  fun initBreakpoints() {
    connection.vm?.let { beforeInitBreakpoints(it) }
  }

  fun resume(vm: Vm) = vm.resume()

  fun processBreakpointsHit(context: SuspendContext<*>, script: Script, loadSourceMap: (Script) -> Unit): SyntheticSuspendBreakpointInfo? {
    loadSourceMap(script)
    return null
  }

  fun isActualBreakFile(breakpoint: XLineBreakpoint<*>, script: Script) = true

  fun findFile(script: Script) = fileFinder.findFile(script.url, session.project, false, null, script)

  fun decodeSourceMap(entry: Url?, data: CharSequence?, script: Script): SourceMap? {
    val text = data ?: entry?.let { File(it.path) }?.takeIf { it.exists() }?.readText() ?: return null
    return SourceMap(entry ?: script.url, text.toString())
  }

  fun sourceMapFound(vm: Vm, map: SourceMap, script: Script) { script.sourceMap = map }
}
