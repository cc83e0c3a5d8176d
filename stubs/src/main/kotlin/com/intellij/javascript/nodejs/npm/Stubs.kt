// Plain stand-in for the host's package com.intellij.javascript.nodejs.npm.
package com.intellij.javascript.nodejs.npm

import com.intellij.javascript.nodejs.util.NodePackage

object NpmUtil {
  fun createProjectPackageManagerPackageRef() = NodePackage("npm")
}
