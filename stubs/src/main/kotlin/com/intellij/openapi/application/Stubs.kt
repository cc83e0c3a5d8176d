// Plain stand-in for this host package.
package com.intellij.openapi.application

object PathManager {
  fun getPreInstalledPluginsPath(): String = System.getProperty("idea.preinstalled.plugins.path", "plugins")
}
