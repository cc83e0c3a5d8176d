// Plain stand-in for this host package.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
