// Plain stand-in for this host package.
package com.intellij.javascript.nodejs

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler

object NodeCommandLineUtil {
  /** False when the handler's command line uses the legacy `--debug` flags. */
  fun shouldUseWipConnection(handler: ProcessHandler?) =
    (handler as? OSProcessHandler)?.commandLine?.parametersList?.none { it.startsWith("--debug") } ?: true

  fun configureUsefulEnvironment(commandLine: GeneralCommandLine) {}
}
