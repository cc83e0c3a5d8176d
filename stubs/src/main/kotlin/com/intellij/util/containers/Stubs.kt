// Plain stand-in for the host's package com.intellij.util.containers.
package com.intellij.util.containers

object ContainerUtil {
  fun <K, V> newHashMap() = HashMap<K, V>()
}
