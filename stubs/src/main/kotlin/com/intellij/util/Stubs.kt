// Plain stand-in for this host package.
package com.intellij.util

import com.intellij.openapi.vfs.VirtualFile

data class Url(val path: String, val isInLocalFileSystem: Boolean, val authority: String? = null) {
  /**
   * Non-local URLs always come out as http, because this Url keeps no scheme.
   */
  fun toExternalForm() = if (isInLocalFileSystem) "file://$path" else "http://$authority$path"
}

object Urls {
  fun newLocalFileUrl(path: String) = Url(path.replace('\\', '/'), true)
  fun newLocalFileUrl(file: VirtualFile) = newLocalFileUrl(file.path)
  fun newHttpUrl(authority: String, path: String) = Url(path, false, authority)
}

object PathUtilRt {
  fun getFileName(path: String) = path.substringAfterLast('/').substringAfterLast('\\')
}

fun interface Function<T, R> {
  fun `fun`(param: T): R
}
