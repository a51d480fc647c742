package ch.obralix.onepass

import java.io.File
import java.io.PrintStream
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for a build that applies this plugin, as no Gradle distribution is at hand:
 * ProjectBuilder builds the project in [projectDir], applies its build.gradle and runs the actions
 * of the task named [taskName]. It is no part of the plugin's jar.
 */
fun runTask(projectDir: File, taskName: String): Project {
    if (System.err !is StandardErrorKeptOpen) System.setErr(StandardErrorKeptOpen(System.err))
    val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
    project.apply(mapOf("from" to File(projectDir, "build.gradle")))
    val task = project.tasks.getByName(taskName)
    task.actions.forEach { it.execute(task) }
    return project
}

/**
 * Gradle gives a build a System.err of its own that outlives a close: an exec whose errorOutput is
 * System.err closes it when the process ends, which must not close the JVM's standard error.
 */
private class StandardErrorKeptOpen(err: PrintStream) : PrintStream(err, true) {
    override fun close() = flush()
}

/** Usage: RunTaskKt <project dir> <task>. Exits itself, since ProjectBuilder's threads keep the JVM alive. */
fun main(args: Array<String>) {
    exitProcess(
        try {
            runTask(File(args[0]).absoluteFile, args[1])
            0
        } catch (e: Exception) {
            System.err.println("Task ${args[1]} failed: $e")
            1
        }
    )
}
