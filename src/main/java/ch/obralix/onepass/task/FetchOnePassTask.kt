/*
 * Runs the secret fetch when the Gradle task executes. It requires the OnePassExtension and
 * validates it. It then builds an OnePassSecretsFetcher from the task's logger, ExecOperations,
 * build directory and two lambdas that look up Gradle properties and environment variables by key.
 * A set flavor goes to the flavor-specific fetch, and otherwise the general fetch runs.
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
 * Gradle Task für den Abruf von 1Password Secrets.
 */
abstract class FetchOnePassTask @Inject constructor(
    private val layout: ProjectLayout,
    private val execOperations: ExecOperations,
    private val providers: ProviderFactory
) : DefaultTask() {

    @get:Internal
    abstract val extension: Property<OnePassExtension>

    @get:Internal
    abstract val flavor: Property<OnePassExtension.ProductFlavorConfig>

    @TaskAction
    fun run() {
        // Throws before validate() when the wiring left this property unset.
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

        // A null flavor falls through to fetchAndSaveSecrets().
        val currentFlavor = flavor.orNull
        if (currentFlavor != null) {
            fetcher.fetchAndSaveSecretsForFlavor(currentFlavor)
        } else {
            fetcher.fetchAndSaveSecrets()
        }
    }
}
