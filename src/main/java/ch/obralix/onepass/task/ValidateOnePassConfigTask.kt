/*
 * Checks the 1Password configuration when the task runs. It resolves and validates the
 * OnePassExtension, then builds an OnePassSecretsFetcher with the same wiring as the fetch task:
 * the logger, ExecOperations, build directory, and Gradle property and environment lookups.
 * Finally it calls validateConfiguration() on that fetcher.
 */
package ch.obralix.onepass.task

import ch.obralix.onepass.extension.OnePassExtension
import ch.obralix.onepass.internal.OnePassSecretsFetcher
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.ProjectLayout
import org.gradle.api.provider.Property
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

/**
 * Gradle Task zur Validierung der 1Password Konfiguration.
 */
abstract class ValidateOnePassConfigTask @Inject constructor(
    private val layout: ProjectLayout,
    private val execOperations: ExecOperations,
    private val providers: ProviderFactory
) : DefaultTask() {

    @get:Internal
    abstract val extension: Property<OnePassExtension>

    @TaskAction
    fun run() {
        // Throws before any validation when the property was never set.
        val ext = extension.orNull ?: throw IllegalStateException("OnePassExtension not set")
        ext.validate()

        val fetcher = OnePassSecretsFetcher(
            extension = ext,
            logger = logger,
            execOperations = execOperations,
            buildDirectory = layout.buildDirectory.get().asFile,
            propertyResolver = { key -> providers.gradleProperty(key).orNull },
            envVarResolver = { key -> providers.environmentVariable(key).orNull }
        )

        // Runs after ext.validate(), so the extension's own checks have already passed.
        fetcher.validateConfiguration()
    }
}
