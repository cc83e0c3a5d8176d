// Plain stand-in for this host package.
package org.jetbrains.io.jsonRpc

open class Client
