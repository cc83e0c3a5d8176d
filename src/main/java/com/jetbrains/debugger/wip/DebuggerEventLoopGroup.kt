package com.jetbrains.debugger.wip

import io.netty.channel.EventLoopGroup
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler

/** The NIO event loop group that debugger connections share. */
val EVENT_LOOP_GROUP: EventLoopGroup = MultiThreadIoEventLoopGroup(NioIoHandler.newFactory())
