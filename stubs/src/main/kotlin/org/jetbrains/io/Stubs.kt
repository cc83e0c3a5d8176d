// Plain stand-in for this host package.
package org.jetbrains.io

import io.netty.bootstrap.Bootstrap
import io.netty.channel.EventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel

object NettyUtil {
  /**
   * Sets no channel options such as TCP_NODELAY, unlike IntelliJ's.
   */
  fun nioClientBootstrap(group: EventLoopGroup): Bootstrap = Bootstrap().group(group).channel(NioSocketChannel::class.java)
}
