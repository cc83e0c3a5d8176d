// Plain stand-in for this host package.
package com.intellij.util.execution

object ParametersListUtil {
  /** Splits on white space; double quotes group what they hold and are dropped. */
  fun parse(parameters: String): List<String> {
    val result = ArrayList<String>()
    val current = StringBuilder()
    var quoted = false
    var inParameter = false
    for (c in parameters) {
      when {
        c == '"' -> { quoted = !quoted; inParameter = true }
        c.isWhitespace() && !quoted -> {
          if (inParameter) result.add(current.toString())
          current.setLength(0)
          inParameter = false
        }
        else -> { current.append(c); inParameter = true }
      }
    }
    if (inParameter) result.add(current.toString())
    return result
  }
}
