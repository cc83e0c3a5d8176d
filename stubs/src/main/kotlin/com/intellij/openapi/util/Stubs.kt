// Plain stand-in for this host package.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

fun interface Condition<T> {
  fun value(it: T): Boolean
}

class Ref<T> {
  private var value: T? = null
  val isNull get() = value == null
  fun set(value: T?) { this.value = value }
  fun get() = value

  companion object {
    fun <T> create() = Ref<T>()
  }
}

class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

open class UserDataHolderBase {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>) = data[key] as T?

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }

  fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = synchronized(data) {
    if (data[key] != oldValue) return false
    putUserData(key, newValue)
    return true
  }
}
