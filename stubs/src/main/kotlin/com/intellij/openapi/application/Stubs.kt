// Plain stand-in for the host's package com.intellij.openapi.application.
package com.intellij.openapi.application

object PathManager {
  fun getPreInstalledPluginsPath(): String = System.getProperty("idea.preinstalled.plugins.path", "plugins")
}
