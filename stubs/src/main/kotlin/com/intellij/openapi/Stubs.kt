// Plain stand-in for the host's package com.intellij.openapi.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
