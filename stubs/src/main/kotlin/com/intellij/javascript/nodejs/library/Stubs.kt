// Plain stand-in for this host package.
package com.intellij.javascript.nodejs.library

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** Core module sources, in the folder the host sets. */
class NodeJsCoreLibraryManager {
  fun findCoreModuleFileByName(name: String) = folder?.let { File(it, "$name.js") }?.takeIf { it.exists() }?.let(::VirtualFile)

  fun isCoreModuleLibraryFile(file: VirtualFile) = folder?.let { file.file.absoluteFile.startsWith(it.absoluteFile) } ?: false

  companion object {
    var folder: File? = null

    fun getInstance(project: Project) = NodeJsCoreLibraryManager()
  }
}
