// Plain stand-in for the host's package com.intellij.util.io.
package com.intellij.util.io

object URLUtil {
  fun isDataUri(value: String) = value.startsWith("data:")
}
