// Plain stand-in for this host package.
package com.intellij.ide.browsers

/**
 * Only two families are listed in this stub; the platform's enum also has others, such as Safari.
 */
enum class BrowserFamily { CHROME, FIREFOX }

class WebBrowser(val family: BrowserFamily)
