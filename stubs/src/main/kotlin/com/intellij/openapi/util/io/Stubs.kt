// Plain stand-in for this host package.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  /**
   * Joins with '/' on every platform, while IntelliJ's uses the system separator.
   */
  fun join(vararg parts: String) = parts.joinToString("/")

  fun toSystemDependentName(path: String) = path.replace('/', File.separatorChar)

  fun toCanonicalPath(path: String, separator: Char): String {
    val folded = ArrayList<String>()
    for (part in path.split(separator)) {
      when {
        part == "." || part.isEmpty() && folded.isNotEmpty() -> {}
        part == ".." && folded.size > 1 -> folded.removeAt(folded.size - 1)
        else -> folded.add(part)
      }
    }
    return folded.joinToString(separator.toString())
  }
}
