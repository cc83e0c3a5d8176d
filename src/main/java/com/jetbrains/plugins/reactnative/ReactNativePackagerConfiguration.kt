package com.jetbrains.plugins.reactnative

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.process.ProcessHandler
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise

/**
 * How the project's packager is started.
 */
class ReactNativePackagerConfiguration(val project: Project) {
    /**
     * Null or blank means the project's base path; see findEffectiveWorkingDirectory.
     */
    var workingDirectory: String? = null
    var nodeInterpreter: NodeJsInterpreterRef = NodeJsInterpreterRef.create("node")
    /** npm scripts that start the packager; empty runs the package's CLI with "start". */
    var scripts: String = ""
    /**
     * With scripts empty, null means startPackager starts nothing and gives null.
     */
    var reactNativePackage: NodePackage? = null
    /**
     * One string of arguments; double quotes keep a spaced argument whole.
     */
    var arguments: String? = null
    /**
     * No extra variables, and the parent environment is passed on.
     */
    var envData: EnvironmentVariablesData = EnvironmentVariablesData.create(emptyMap(), true)

    companion object {

        fun getInstance(project: Project): ReactNativePackagerConfiguration {
            return ServiceManager.getService(project, ReactNativePackagerConfiguration::class.java)
        }
    }
}

open class ReactNativeRunConfiguration {
    var reactNativePackage: NodePackage? = null
}

/**
 * reused is true when a still running packager was returned; promise fails if the process ends
 * before it is ready.
 */
class PackagerState(val processHandler: ProcessHandler, val reused: Boolean, val promise: Promise<Void>)

/**
 * The configured working directory, or the project's base path when none is set.
 */
fun findEffectiveWorkingDirectory(workingDirectory: String?, project: Project): String {
    /**
     * A blank path counts as unset.
     */
    return if (workingDirectory.isNullOrBlank()) project.basePath else workingDirectory
}
