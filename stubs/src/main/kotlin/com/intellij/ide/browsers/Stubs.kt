// Plain stand-in for the host's package com.intellij.ide.browsers.
package com.intellij.ide.browsers

enum class BrowserFamily { CHROME, FIREFOX, SAFARI, EDGE }

class WebBrowser(val family: BrowserFamily)
