// Plain stand-in for this host package.
package com.intellij.util.net

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

fun loopbackSocketAddress(): InetSocketAddress =
  ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { InetSocketAddress(it.inetAddress, it.localPort) }
