// Plain stand-in for the host's package org.jetbrains.io.jsonRpc.
package org.jetbrains.io.jsonRpc

/** A browser's connection. */
open class Client
