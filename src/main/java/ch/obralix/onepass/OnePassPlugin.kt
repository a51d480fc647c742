/*
 * Registers the 1Password Gradle tasks and wires each one to the shared "onePass" extension. The
 * fetch and validation tasks receive the extension object itself, and each flavor task also
 * receives its flavor. The version-code task copies only two extension values into its own
 * properties.
 */
package ch.obralix.onepass

import ch.obralix.onepass.extension.OnePassExtension
import ch.obralix.onepass.task.FetchOnePassTask
import ch.obralix.onepass.task.IncrementVersionCodeTask
import ch.obralix.onepass.task.ValidateOnePassConfigTask
import org.gradle.api.Plugin
import org.gradle.api.Project

class OnePassPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // The same extension instance is handed to every fetch and validation task below, so
        // settings made in the build script are visible to them.
        val extension = project.extensions.create("onePass", OnePassExtension::class.java)

        // Register generic fetch task
        project.tasks.register("fetchOnePass", FetchOnePassTask::class.java) {
            group = "onepass"
            description = "Fetches secrets from 1Password using default configuration."
            this.extension.set(extension)
        }

        // Register flavor-specific tasks
        extension.productFlavors.all {
            val flavor = this
            // Only the first character is upper-cased, so flavor "free" yields task
            // "fetchOnePassFree".
            val taskName = "fetchOnePass${flavor.name.replaceFirstChar { c -> c.uppercase() }}"
            project.tasks.register(taskName, FetchOnePassTask::class.java) {
                group = "onepass"
                description = "Fetches secrets from 1Password for '${flavor.name}' flavor."
                this.extension.set(extension)
                this.flavor.set(flavor)
            }
        }

        // Register validation task
        project.tasks.register("validateOnePassConfig", ValidateOnePassConfigTask::class.java) {
            group = "onepass"
            description = "Validates 1Password configuration and field existence."
            this.extension.set(extension)
        }

        // Register version code increment task
        project.tasks.register("incrementVersionCode", IncrementVersionCodeTask::class.java) {
            group = "onepass"
            description = "Increments version code based on date pattern (YYYYMMDD + counter)"
            // The name is read when the task is configured and resolved against the project
            // directory.
            configFile.set(project.layout.projectDirectory.file(extension.configFileName))
            versionStrategy.set(extension.versionStrategy)
        }
    }
}
