// Plain stand-in for this host package.
package com.intellij.javascript.nodejs.npm

import com.intellij.javascript.nodejs.util.NodePackage

object NpmUtil {
  fun createProjectPackageManagerPackageRef() = NodePackage("npm")
}
