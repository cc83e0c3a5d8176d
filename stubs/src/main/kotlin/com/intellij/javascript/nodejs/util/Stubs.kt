// Plain stand-in for the host's package com.intellij.javascript.nodejs.util.
package com.intellij.javascript.nodejs.util

import java.io.File

class NodePackage(path: String) {
  val systemDependentPath: String? = path.replace('/', File.separatorChar)
}
