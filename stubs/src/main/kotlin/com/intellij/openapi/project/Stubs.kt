// Plain stand-in for this host package.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable

class Project(val basePath: String) {
  val services = HashMap<Class<*>, Any>()

  fun dispose() {
    // Leaves disposed services in the map, so later lookups return them, while IntelliJ refuses
    // services of a disposed project.
    synchronized(services) { services.values.toList() }.filterIsInstance<Disposable>().forEach { it.dispose() }
  }
}
