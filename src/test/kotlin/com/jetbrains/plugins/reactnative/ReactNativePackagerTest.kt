package com.jetbrains.plugins.reactnative

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReactNativePackagerTest {
  @Test
  fun chromeDebugUrlPointsAtThePackagersDebuggerUi() {
    assertEquals("http://localhost:8081/debugger-ui", chromeDebugUrl(8081).toExternalForm())
  }
}
