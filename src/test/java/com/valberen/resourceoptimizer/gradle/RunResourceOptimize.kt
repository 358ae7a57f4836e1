package com.valberen.resourceoptimizer.gradle

import java.io.File

import org.gradle.testfixtures.ProjectBuilder

/**
 * Stands in for `./gradlew resourceOptimize`, which needs a Gradle this build does not carry:
 * Gradle's part is done in-process by ProjectBuilder, the rest is the plugin's own code.
 *
 * Arguments: moduleDir [autoClean] [reportDir]
 */
fun main(args: Array<String>) {
    runResourceOptimize(File(args[0]), args.getOrNull(1)?.toBoolean(), args.getOrNull(2)?.takeIf { it.isNotBlank() })
}

/** Applies the plugin by its id to [moduleDir], sets the DSL as a build script would and runs the task's actions. */
fun runResourceOptimize(moduleDir: File, autoClean: Boolean? = null, reportDir: String? = null) {
    // Gradle's user home is kept out of the module, which ProjectBuilder would otherwise use.
    val project = ProjectBuilder.builder().withProjectDir(moduleDir.absoluteFile)
        .withGradleUserHomeDir(File(System.getProperty("java.io.tmpdir"), "resource-optimizer-gradle-home")).build()
    project.pluginManager.apply("com.valberen.resourceoptimizer")
    val extension = project.extensions.getByType(ResourceOptimizerExtension::class.java)
    autoClean?.let { extension.autoClean.set(it) }
    reportDir?.let { extension.reportDir = it }
    val task = project.tasks.getByName("resourceOptimize")
    task.actions.forEach { it.execute(task) }
}
