// Plain stand-in for this host package.
package com.intellij.execution.process

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ProcessEvent(val processHandler: ProcessHandler, val text: String? = null, val exitCode: Int = 0)

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
  fun processTerminated(event: ProcessEvent) {}
}

abstract class ProcessAdapter : ProcessListener

abstract class ProcessHandler : UserDataHolderBase() {
  protected val listeners = CopyOnWriteArrayList<ProcessListener>()
  private val terminated = CountDownLatch(1)
  var isStartNotified = false
    private set
  val isProcessTerminated get() = terminated.count == 0L

  fun addProcessListener(listener: ProcessListener) { listeners.add(listener) }

  fun startNotify() {
    isStartNotified = true
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
    onStartNotified()
  }

  protected open fun onStartNotified() {}

  protected fun notifyProcessTerminated(exitCode: Int) {
    terminated.countDown()
    listeners.forEach { it.processTerminated(ProcessEvent(this, null, exitCode)) }
  }

  fun waitFor(millis: Long) = terminated.await(millis, TimeUnit.MILLISECONDS)

  abstract fun destroyProcess()
}

class OSProcessHandler(val commandLine: GeneralCommandLine) : ProcessHandler() {
  val process = try {
    commandLine.createProcess()
  }
  catch (e: IOException) {
    throw ExecutionException("Cannot run ${commandLine.exePath}", e)
  }

  override fun onStartNotified() {
    thread(isDaemon = true) {
      try {
        // Output arrives line by line with "\n" appended, all as STDOUT; the platform reader
        // delivers chunks and separates stderr.
        process.inputStream.bufferedReader().forEachLine { line ->
          listeners.forEach { it.onTextAvailable(ProcessEvent(this, line + "\n"), STDOUT) }
        }
      }
      catch (closedByDestroy: IOException) {}
      notifyProcessTerminated(process.waitFor())
    }
  }

  override fun destroyProcess() {
    process.descendants().forEach { it.destroy() }
    process.destroy()
  }

  companion object {
    val STDOUT = Key.create<String>("stdout")
  }
}
