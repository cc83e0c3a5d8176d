// Plain stand-in for the host's package com.intellij.util.net.
package com.intellij.util.net

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** A free port on the loopback address. */
fun loopbackSocketAddress(): InetSocketAddress =
  ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { InetSocketAddress(it.inetAddress, it.localPort) }
