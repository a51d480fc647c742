package ch.obralix.onepass

import org.gradle.api.Project

/**
 * Extension function for Gradle's [Project] class.
 * Sets a project property from an environment variable if it's present.
 *
 * @param propertyName The name of the project property to set.
 * @param envVariableName The name of the environment variable to read from.
 */
fun Project.setProjectPropertyFromEnv(propertyName: String, envVariableName: String) {
    val envValue = System.getenv(envVariableName)
    // An unset variable leaves any existing property untouched; a variable set to an empty string
    // still counts as present.
    if (envValue != null) {
        extensions.extraProperties.set(propertyName, envValue)
        logger.lifecycle("Set project property '$propertyName' from environment variable '$envVariableName'.")
    }
}
