// Plain stand-in for this host package.
package com.intellij.util.containers

object ContainerUtil {
  fun <K, V> newHashMap() = HashMap<K, V>()
}
