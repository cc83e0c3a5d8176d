/*
 * Checks the Node.js debug process's rules without a live Node: the process is built on a V8Vm
 * placed directly into a bare connection's result. The tests cover the regular expression that
 * matches a breakpoint file against script paths, the file finder that maps URLs to core-library
 * and project files, the synthetic suspend on the first pause that installs first-line
 * breakpoints, and the lookup of a script's source map. The file helper writes under the temp dir
 * and creates missing parent folders first.
 */
package com.jetbrains.nodeJs

import com.intellij.javascript.debugger.SyntheticSuspendBreakpointInfo
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.debugger.Script
import org.jetbrains.debugger.SuspendContext
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.VmConnection
import org.jetbrains.v8.V8Vm
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files

class NodeJsDebugRulesTest {
  @TempDir lateinit var dir: File
  private val project by lazy { Project(dir.path) }
  private val vm = V8Vm()
  private val process by lazy {
    // The connection's vmResult is resolved to vm before the process is built, so the process gets
    // its VM without opening a socket.
    NodeJsDebugProcess(XDebugSession(project), object : VmConnection<Vm>() {}.also { it.vmResult.setResult(vm) }, NodeJSFileFinder(project), true, null)
  }
  private val script = Script(Urls.newLocalFileUrl("/p/app.js"), 0)

  private fun file(name: String, text: String = "") = File(dir, name).apply { parentFile.mkdirs(); writeText(text) }

  @Test
  fun filePathRegExp() {
    fun regExp(path: String, removeExt: Boolean = false) = Regex(_createFilePathRegExp(Urls.newLocalFileUrl(path), removeExt, process))
    assertFalse(regExp("app.js").containsMatchIn("/p/app.js"))
    // Matching is on the trailing path with either separator, so a Windows path under another root
    // still matches the same node_modules/m/i.js tail.
    assertTrue(regExp("/p/node_modules/m/i.js").containsMatchIn("C:\\q\\node_modules\\m\\i.js"))
    assertTrue(regExp("/p/app.js").containsMatchIn("file:///q/app.js"))
    // A file outside node_modules does not match a file of the same name inside it.
    assertFalse(regExp("/p/app.js").containsMatchIn("/q/node_modules/m/app.js"))
    // The name must match whole: myapp.js does not match app.js.
    assertFalse(regExp("/p/app.js").containsMatchIn("/q/myapp.js"))
    // With removeExt the extension is dropped, so app.ts matches a compiled app.js.
    assertTrue(regExp("/p/app.ts", true).containsMatchIn("/q/app.js"))
    // A name that is all extension is not stripped to nothing, so .babelrc does not match /q/.js.
    assertFalse(regExp("/p/.babelrc", true).containsMatchIn("/q/.js"))
    // Once a source map ties out.js to src/app.ts, the pattern for out.js matches the mapped
    // source path.
    process.preloadedSourceMaps.scriptUrlToRelativePath[Urls.newLocalFileUrl("/p/out.js")] = "src/app.ts"
    assertTrue(regExp("/p/out.js").containsMatchIn("/q/src/app.ts"))
    val real = file("real/app.js")
    val link = Files.createSymbolicLink(File(dir, "link.js").toPath(), real.toPath())
    // A symbolic link is resolved, so its pattern matches the real file's path.
    assertTrue(regExp(link.toString()).containsMatchIn(real.path))
  }

  @Test
  fun fileFinder() {
    // Points the core library at a folder of the temp dir, so a bare events.js resolves there.
    NodeJsCoreLibraryManager.folder = File(dir, "core")
    val events = file("core/events.js")
    val app = file("web/app.js")
    val finder = NodeJSFileFinder(project)
    fun find(url: Url) = finder.findFile(url, project, false, null, null)?.file
    assertEquals(events, find(Urls.newLocalFileUrl("events.js")))
    // An http URL's path is looked up under the project base, so /web/app.js finds the file in the
    // temp dir.
    assertEquals(app, find(Urls.newHttpUrl("localhost:3000", "/web/app.js")))
    assertEquals(app, find(Urls.newLocalFileUrl(app.path)))
    // The reverse lookup gives a core file's bare name URL, not its path on disk.
    assertEquals(listOf(Urls.newLocalFileUrl("events.js")), finder.getRemoteUrls(VirtualFile(events)))
  }

  @Test
  fun firstSuspendSetsBreakpointsAndStopsAtUsersFirstLineBreakpoint() {
    // Breakpoints cannot be set before the first suspend; the steps below show that suspend
    // installing them.
    assertFalse(process.checkCanInitBreakpoints())
    assertEquals(Urls.newLocalFileUrl("/p/app.js"), process.getBreakpointFileUrl("file:///p/app.js"))
    val breakpoint = XLineBreakpoint<Any>("file:///p/app.js", 0)
    process.lineBreakpointManager.breakpoints.add(breakpoint)
    // With a user breakpoint in the script, the first suspend reports that breakpoint.
    assertSame(breakpoint, process.getSyntheticSuspend(SuspendContext(vm), script)!!.breakpoint)
    val (pattern, condition) = process.lineBreakpointManager.anyFirstLineBreakpoints[vm]!!
    assertEquals(ANY_BREAKPOINT_CONDITION, condition)
    // The recorded first-line pattern covers user code such as /p/app.js but not files under
    // node_modules.
    assertTrue(Regex(pattern).matches("/p/app.js") && !Regex(pattern).matches("/p/node_modules/m/app.js"))
    // The VM stays suspended, since the stop lands on a user breakpoint.
    assertTrue(vm.isSuspended)
    // A second suspend is not synthetic and gives null.
    assertNull(process.getSyntheticSuspend(SuspendContext(vm), script))
  }

  @Test
  fun firstSuspendWithoutUsersBreakpointResumes() {
    // Turning this property off means no first-line breakpoints are recorded and the suspend is
    // skipped; finally clears it so other tests see the default.
    System.setProperty("js.debugger.v8.use.any.breakpoint", "false")
    try {
      assertSame(SyntheticSuspendBreakpointInfo.SKIP, process.getSyntheticSuspend(SuspendContext(vm), script))
      assertTrue(process.lineBreakpointManager.anyFirstLineBreakpoints.isEmpty())
      // With SKIP the VM is resumed.
      assertFalse(vm.isSuspended)
    }
    finally {
      System.clearProperty("js.debugger.v8.use.any.breakpoint")
    }
  }

  @Test
  fun sourceMapsOfV8Scripts() {
    fun map(name: String, text: String = "", vm: Vm = this.vm) =
      process.findSourceMapBeforeAdd(vm, Script(Urls.newHttpUrl("localhost", "/" + file(name, text).name), 0), null)?.text
    file("maps/a.map", "A")
    // A relative map URL is resolved against the script's folder, with maps/../maps normalized
    // away.
    assertEquals("A", map("a.js", "//# sourceMappingURL=maps/../maps/a.map"))
    assertEquals("A", map("b.js", "//# sourceMappingURL=${dir.path}/maps/a.map"))
    // An inline base64 data URL is decoded rather than read from disk.
    assertEquals("D", map("c.js", "//# sourceMappingURL=data:application/json;base64,RA=="))
    // An empty sourceMappingURL gives no map.
    assertNull(map("d.js", "//# sourceMappingURL="))
    file("e.js.map", "E")
    // Without a sourceMappingURL comment, a sibling e.js.map is used.
    assertEquals("E", map("e.js"))
    file("f.js.map", "F").setLastModified(System.currentTimeMillis() - 10_000)
    // A sibling map ten seconds older than its script is ignored.
    assertNull(map("f.js"))
    // A VM that reports source map URLs itself gets null here, even for a script with a map.
    assertNull(map("a.js", vm = object : V8Vm() { override val isAbleToReportSourceMapUrl = true }))
    file("g.js.map", "G")
    // The sibling lookup also works for a script given by a local file URL.
    assertEquals("G", process.findSourceMapBeforeAdd(vm, Script(Urls.newLocalFileUrl(file("g.js").path), 0), null)?.text)
  }
}
