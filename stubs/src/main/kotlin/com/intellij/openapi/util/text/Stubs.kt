// Plain stand-in for this host package.
package com.intellij.openapi.util.text

object StringUtil {
  fun trimEnd(s: String, suffix: String) = s.removeSuffix(suffix)
}
