/*
 * Starts and tracks one React Native packager process per working directory for a project, reusing
 * a live one instead of launching a second. startPackager builds a command line in one of two
 * ways: it runs the react-native package's "start" command through Node, or, when scripts are
 * configured, it builds an npm run-script command. It then wraps that command in a process handler
 * from the matching runner factory. A listener completes the stored promise when the output shows
 * a ready message, and on termination it drops the map entry and fails the promise. Every access
 * to the map synchronizes on it, and dispose destroys each tracked process still running.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator
import com.intellij.javascript.nodejs.npm.NpmUtil
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand
import com.intellij.lang.javascript.buildTools.npm.rc.NpmRunProfileState
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.execution.ParametersListUtil
import org.jetbrains.concurrency.AsyncPromise

class ReactNativePackager(val project: Project) : Disposable {
    /**
     * Keyed by the packager's working directory. Each value pairs the handler with a promise that
     * resolves once the packager reports it is ready, and the map's own monitor guards it.
     */
    private val packagers = ContainerUtil.newHashMap<VirtualFile, Pair<ProcessHandler, AsyncPromise<Void>>>()

    /**
     * If a packager is still running in the configured directory, returns that one with the reused
     * flag true. Otherwise it sets up a new one and returns it with false. Returns null when
     * neither the packager configuration nor the run configuration gives a react-native package
     * with a path.
     */
    fun startPackager(reactNativeRunConfiguration: ReactNativeRunConfiguration?): PackagerState? {
        val config = ReactNativePackagerConfiguration.getInstance(project)
        val baseDir = findEffectiveWorkingDirectory(config.workingDirectory, project)
        val packagerWorkingDirectory = LocalFileSystem.getInstance().findFileByPath(baseDir)
        // The lookup and the registration share one lock, so two concurrent calls for the same
        // directory cannot both launch a packager.
        synchronized(packagers) {
            val result = getStartedPackager(packagerWorkingDirectory)
            if (result == null) {
                val promise = AsyncPromise<Void>()
                val nodeInterpreter = config.nodeInterpreter.resolveNotNull(project)
                val factory: ProcessRunnerFactory
                val commandLine: GeneralCommandLine
                // With no scripts configured, the react-native package itself is run with "start".
                // Otherwise the configured scripts run through npm against the package.json in
                // baseDir.
                if (config.scripts.isEmpty()) {
                    factory = ViewerProcessRunnerFactory
                    commandLine = factory.createCommandLine().withEnvironment("REACT_DEBUGGER", ":")
                    // The package from the packager configuration wins, and the run
                    // configuration's package is only a fallback.
                    var reactNativePackage: NodePackage? = config.reactNativePackage
                    if (reactNativePackage == null) {
                        reactNativePackage = reactNativeRunConfiguration?.reactNativePackage
                    }
                    if (reactNativePackage == null) {
                        return null
                    }
                    // A package whose system-dependent path is null also aborts with null, before
                    // any process handler is created.
                    commandLine.addParameter(reactNativePackage.systemDependentPath ?: return null)
                    commandLine.addParameter("start")
                    commandLine.withWorkDirectory(baseDir)
                    val arguments = config.arguments
                    if (!arguments.isNullOrEmpty()) {
                        // Arguments are trimmed and split like a shell parameter list, so "--port
                        // 8082" becomes two separate parameters.
                        commandLine.addParameters(ParametersListUtil.parse(arguments.trim()))
                    }
                    NodeCommandLineUtil.configureUsefulEnvironment(commandLine)
                    config.envData.configureCommandLine(commandLine, true)
                    NodeCommandLineConfigurator.find(nodeInterpreter).configure(commandLine)
                }
                else {
                    factory = TerminalProcessRunnerFactory
                    commandLine = NpmRunProfileState.createCommandLine(
                            factory.createCommandLine(),
                            -1,
                            nodeInterpreter,
                            "",
                            NpmUtil.createProjectPackageManagerPackageRef(),
                            FileUtil.join(baseDir, "package.json"),
                            NpmCommand.RUN_SCRIPT,
                            config.scripts,
                            config.arguments ?: "",
                            EnvironmentVariablesData.create(mapOf("REACT_DEBUGGER" to ":"), true),
                            project
                    )
                }
                val processHandler = factory.createProcessHandler(commandLine)
                // Stored on the handler so showHelperProcessRunContent can create a console of the
                // matching kind for this process.
                processHandler.putUserData(PROCESS_RUNNER_FACTORY, factory)
                processHandler.addProcessListener(createListener(promise, packagerWorkingDirectory))
                // When baseDir does not resolve to a VirtualFile, the handler is still returned
                // but never recorded. Such a packager is then neither found for reuse nor
                // destroyed by dispose.
                if (packagerWorkingDirectory != null) {
                    packagers[packagerWorkingDirectory] = Pair(processHandler, promise)
                }
                return PackagerState(processHandler, false, promise)
            }
            else {
                return result
            }
        }
    }

    private fun createListener(promise: AsyncPromise<Void>, packagerWorkingDirectory: VirtualFile?): ProcessListener {
        return object : ProcessAdapter() {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                // the packager counts as started once one of its known "ready" messages shows up
                val text = event.text
                // Any one of these four substrings resolves the promise. Each output chunk is
                // checked on its own, so a message split across two events would not match.
                if (text == null || !text.contains("React packager ready.") && !text.contains("Metro Bundler ready.") && !text.contains("Packager started!") && !text.contains("Ready at ")) {
                    return
                }

                promise.setResult(null)
            }

            override fun processTerminated(event: ProcessEvent) {
                // Removing the entry lets the next startPackager call for this directory launch a
                // fresh process instead of returning the dead one.
                if (packagerWorkingDirectory != null) {
                    synchronized(packagers) {
                        packagers.remove(packagerWorkingDirectory)
                    }
                }

                // The promise fails with the termination event's text, or an empty string when
                // that text is null.
                promise.setError(event.text ?: "")
            }
        }
    }

    /**
     * The caller must hold the packagers lock. A recorded handler whose process has terminated
     * counts as absent, so the result is null.
     */
    private fun getStartedPackager(packagerWorkingDirectory: VirtualFile?): PackagerState? {
        if (packagerWorkingDirectory == null) {
            return null
        }
        val runningMetroPackager = packagers[packagerWorkingDirectory]
        return if (runningMetroPackager != null && !runningMetroPackager.first.isProcessTerminated) PackagerState(runningMetroPackager.first, true, runningMetroPackager.second) else null
    }

    /**
     * Destroys each tracked process that is still alive, then empties the map, all under the same
     * lock as startPackager.
     */
    override fun dispose() {
        synchronized(packagers) {
            for (pair in packagers.values) {
                val processHandler = pair.first
                if (!processHandler.isProcessTerminated) {
                    processHandler.destroyProcess()
                }
            }

            packagers.clear()
        }
    }

    /**
     * Locked wrapper around getStartedPackager for callers outside this class.
     */
    fun findStartedPackager(workingDir: VirtualFile?): PackagerState? {
        synchronized(packagers) {
            return getStartedPackager(workingDir)
        }
    }

    companion object {

        fun getInstance(project: Project): ReactNativePackager {
            return ServiceManager.getService(project, ReactNativePackager::class.java)
        }
    }
}
