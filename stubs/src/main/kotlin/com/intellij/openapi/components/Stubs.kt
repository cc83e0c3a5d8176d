// Plain stand-in for this host package.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

/** The values of [attribute] in every [tag] of each META-INF/plugin.xml on the class path. */
fun registeredInPluginXml(tag: String, attribute: String): List<String> =
  ServiceManager::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
    Regex("<$tag\\s[^>]*$attribute=\"([^\"]+)\"").findAll(url.readText()).map { it.groupValues[1] }.toList()
  }

object ServiceManager {
  private val applicationServices = HashMap<Class<*>, Any>()

  fun <T : Any> getService(project: Project, serviceClass: Class<T>) = get(project.services, "projectService", serviceClass) {
    serviceClass.getConstructor(Project::class.java).newInstance(project)
  }

  fun <T : Any> getService(serviceClass: Class<T>) = get(applicationServices, "applicationService", serviceClass) {
    serviceClass.getConstructor().newInstance()
  }

  private fun <T : Any> get(services: MutableMap<Class<*>, Any>, tag: String, serviceClass: Class<T>, create: () -> Any): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      // A class not declared in any plugin.xml fails this check, even a light service annotated
      // @Service, which IntelliJ creates without a declaration.
      check(serviceClass.name in registeredInPluginXml(tag, "serviceImplementation")) { "${serviceClass.name} is no $tag" }
      create()
    })
  }
}
