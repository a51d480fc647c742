/*
 * Computes a version code from a config file and a strategy through VersionHandler and logs the
 * returned value at lifecycle level. The task itself writes nothing and declares no outputs.
 */
package ch.obralix.onepass.task

import ch.obralix.onepass.internal.VersionHandler
import ch.obralix.onepass.model.VersionStrategy
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.TaskAction

/**
 * Task to increment a version code based on a strategy.
 */
abstract class IncrementVersionCodeTask @Inject constructor() : DefaultTask() {

    @get:InputFile
    abstract val configFile: RegularFileProperty

    @get:Input
    abstract val versionStrategy: Property<VersionStrategy>

    @TaskAction
    fun run() {
        val handler = VersionHandler()
        val file = configFile.get().asFile
        // Uses DATE_CODE when no strategy was set.
        val strategy = versionStrategy.getOrElse(VersionStrategy.DATE_CODE)
        
        val newVersionCode = handler.calculateVersionCode(file, strategy)
        
        logger.lifecycle("Version code incremented to $newVersionCode using strategy $strategy")
    }
}
