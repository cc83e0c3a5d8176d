/*
 * Maps debugger script URLs to IDE files for Node.js and back. A lookup first tries a bare-name
 * local URL as a core library module, then sends non-local URLs to the remote finder, and finally
 * falls back to the local file system search of the base class. The reverse mapping gives a core
 * module file a URL made of its bare name, so both directions agree on those names.
 */
package com.jetbrains.nodeJs

import com.intellij.javascript.debugger.DebuggableFileFinderImpl
import com.intellij.javascript.debugger.LocalFileSystemFileFinder
import com.intellij.javascript.debugger.RemoteDebuggingFileFinder
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Url
import com.intellij.util.Urls
import org.jetbrains.debugger.Script

internal class NodeJSFileFinder(project: Project) : LocalFileSystemFileFinder() {
  private val coreLibraryManager = NodeJsCoreLibraryManager.getInstance(project)
  private val httpFinder = RemoteDebuggingFileFinder(parent = DebuggableFileFinderImpl(project, null))

  override fun doFindFile(url: Url, project: Project, findByName: Boolean, sourceContent: String?, script: Script?): VirtualFile? {
    if (isModuleName(url)) {
      // Strips only a trailing ".js", so "events.js" and "events" both look up the module
      // "events"; if nothing is found, lookup continues below.
      val file = coreLibraryManager.findCoreModuleFileByName(StringUtil.trimEnd(url.path, ".js"))
      if (file != null) {
        return file
      }
    }

    // The remote finder is used only for URLs outside the local file system, and a null result
    // falls through to the local lookup.
    if (!url.isInLocalFileSystem) {
      val virtualFile = httpFinder.findFile(url, project, findByName, sourceContent, script)
      if (virtualFile != null) {
        return virtualFile
      }
    }

    return super.doFindFile(url, project, findByName, sourceContent, script)
  }

  override fun getRemoteUrls(file: VirtualFile): List<Url> {
    // Cached remote URLs win over the core module mapping below.
    getCachedRemoteUrls(file)?.let {
      return it
    }

    if (coreLibraryManager.isCoreModuleLibraryFile(file)) {
      // This is the inverse of the isModuleName branch in doFindFile: a core module file is
      // reported as a local URL holding only its file name.
      return listOf(Urls.newLocalFileUrl(file.name))
    }
    return super.getRemoteUrls(file)
  }
}

/** A Node core module's URL: a local file URL that is a bare file name, such as `events.js`. */
fun isModuleName(url: Url) = url.isInLocalFileSystem && url.path.none { it == '/' || it == '\\' }
