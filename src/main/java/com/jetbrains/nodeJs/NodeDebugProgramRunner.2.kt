package com.jetbrains.nodeJs

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.javascript.debugger.DebuggableFileFinder
import com.intellij.javascript.debugger.JavaScriptDebugProcess
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.util.net.loopbackSocketAddress
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.debugger.wip.EVENT_LOOP_GROUP
import com.jetbrains.debugger.wip.WipLocalVmConnection
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.debugger.Vm
import org.jetbrains.debugger.connection.RemoteVmConnection
import org.jetbrains.io.NettyUtil
import org.jetbrains.v8.StandaloneV8Vm
import java.io.IOException
import java.net.InetSocketAddress
import kotlin.jvm.JvmOverloads

internal fun createNodeJsDebugProcess(socketAddress: InetSocketAddress, session: XDebugSession, executionResult: ExecutionResult?, fileFinder: DebuggableFileFinder): XDebugProcess {
  // The debug process is built before the connection opens so it is already attached when the VM
  // reports its first events.
  val connection = createRemoteConnection()
  val debugProcess = NodeJsDebugProcess(session, connection, fileFinder, true, executionResult)
  connection.open(socketAddress)
  return debugProcess
}

@JvmOverloads
internal fun createRemoteConnection(debugLogFileSuffix: String = ""): RemoteVmConnection<Vm> {
  return object : RemoteVmConnection<Vm>() {
    override fun createBootstrap(address: InetSocketAddress, vmResult: AsyncPromise<Vm>): Bootstrap {
      val bootstrap = NettyUtil.nioClientBootstrap(EVENT_LOOP_GROUP)
      bootstrap.handler(object : ChannelInitializer<Channel>() {
        override fun initChannel(channel: Channel) {
          // The V8 VM is created on every new channel and completes vmResult once it is ready.
          StandaloneV8Vm(channel, debugEventListener, vmResult, debugLogFileSuffix)
        }
      })
      return bootstrap
    }
  }
}

fun findAvailablePortOnLocalhost(): InetSocketAddress {
  try {
    // IOException from picking the loopback port is rethrown as ExecutionException so the run
    // fails with a readable message.
    return loopbackSocketAddress()
  }
  catch (e: IOException) {
    throw ExecutionException("Cannot find available port", e)
  }
}

fun createDebugProcess(configuration: NodeJSDebuggableConfiguration, socketAddress: InetSocketAddress, session: XDebugSession, executionResult: ExecutionResult?): JavaScriptDebugProcess<*> {
  val fileFinder = configuration.createFileFinder(session.project)
  val process = createDebugProcess(socketAddress, session, fileFinder, executionResult)
  return process
}

private fun createDebugProcess(socketAddress: InetSocketAddress, session: XDebugSession, fileFinder: DebuggableFileFinder, executionResult: ExecutionResult?): JavaScriptDebugProcess<*> {
  val processHandler = executionResult?.processHandler
  // Which protocol is used depends on the process handler, which is null when there is no
  // execution result.
  if (NodeCommandLineUtil.shouldUseWipConnection(processHandler)) {
    val connection = WipLocalVmConnection()
    val debugProcess = NodeChromeDebugProcess(session, fileFinder, connection, executionResult)
    // If the process has not started yet, opening now would find nothing listening, so the
    // connection waits for the start notification.
    if (processHandler != null && !processHandler.isStartNotified) {
      processHandler.addProcessListener(object : ProcessAdapter() {
        override fun startNotified(event: ProcessEvent) {
          connection.open(socketAddress)
        }
      })
    }
    else {
      // Either the process is already started or no handler exists, so the connection opens right
      // away.
      connection.open(socketAddress)
    }
    return debugProcess
  }
  val connection = createRemoteConnection()
  val process = NodeJsDebugProcess(session, connection, fileFinder, true, executionResult)
  // Same V8 path as createNodeJsDebugProcess, but with the two-argument open.
  connection.open(socketAddress, null)
  return process
}
