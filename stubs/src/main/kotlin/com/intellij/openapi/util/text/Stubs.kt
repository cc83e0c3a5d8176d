// Plain stand-in for the host's package com.intellij.openapi.util.text.
package com.intellij.openapi.util.text

object StringUtil {
  fun trimEnd(s: String, suffix: String) = s.removeSuffix(suffix)
}
