// Plain stand-in for this host package.
package com.intellij.util.io

object URLUtil {
  fun isDataUri(value: String) = value.startsWith("data:")
}
