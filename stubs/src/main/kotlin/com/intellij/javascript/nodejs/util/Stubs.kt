// Plain stand-in for this host package.
package com.intellij.javascript.nodejs.util

import java.io.File

class NodePackage(path: String) {
  val systemDependentPath: String? = path.replace('/', File.separatorChar)
}
