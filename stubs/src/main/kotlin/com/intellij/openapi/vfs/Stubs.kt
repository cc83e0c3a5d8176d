// Plain stand-in for this host package.
package com.intellij.openapi.vfs

import java.io.File

data class VirtualFile(val file: File) {
  val name: String get() = file.name
  val path: String get() = file.path
  /**
   * At a root parentFile is null and this throws, while IntelliJ's getParent returns null.
   */
  val parent get() = VirtualFile(file.absoluteFile.parentFile)
  val timeStamp get() = file.lastModified()

  fun findChild(name: String) = File(file, name).takeIf { it.exists() }?.let(::VirtualFile)
}

class LocalFileSystem {
  fun findFileByPath(path: String) = File(path).takeIf { it.exists() }?.let(::VirtualFile)

  companion object {
    fun getInstance() = LocalFileSystem()
  }
}

object VirtualFileManager {
  fun extractPath(url: String) = url.removePrefix("file://")
}
