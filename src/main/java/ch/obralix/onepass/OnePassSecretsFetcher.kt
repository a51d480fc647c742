/*
 * Uses the 1Password command-line tool `op` from Gradle for two jobs: checking that a vault, a
 * secret note and its labelled fields exist, and copying those field values into a properties file
 * under the build directory. Each public entry point first resolves its settings through
 * determineEffectiveValue and confirms that `op` runs. It then signs in before any item lookup,
 * because ensureOpSignIn stores sessionToken, and runCommandAndCapture passes that token to every
 * later `op` call as an OP_SESSION_ variable. All `op` calls go through runCommandAndCapture,
 * which turns a failed command into an empty string, so callers treat blank output as "absent"
 * instead of catching errors. Fetched values are keyed by project property name and written by
 * writeSecretsToProperties, which also decodes file fields into separate files.
 */
package ch.obralix.onepass

import ch.obralix.onepass.OnePassExtension.ProductFlavorConfig
import ch.obralix.onepass.model.OnePassField
import ch.obralix.onepass.model.SecretValues
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.Locale
import java.util.Properties
import org.gradle.api.Project

class OnePassSecretsFetcher(
    private val project: Project,
    internal val extension: OnePassExtension,
) {
    /**
     * Holds either the token read from the environment or the one returned by `op signin`.
     * ensureOpSignIn overwrites it on each call, and runCommandAndCapture adds the session
     * variable to a command only while it is non-null.
     */
    internal var sessionToken: String? = null

    /**
     * Throws IllegalArgumentException when `op` is unavailable, the vault is not found, or a note
     * is not found, but only logs a warning for missing fields. When flavors are configured, the
     * default note is never checked; each flavor is checked against its own note or the
     * extension's note instead.
     */
    fun validateConfiguration() {
        val effectiveOpAccount = determineEffectiveValue("opAccount", extension.opAccount)
        val effectiveVaultName = determineEffectiveValue("vaultName", extension.vaultName)

        // Validate 1Password account sign in and vault existence
        validateOpCliAvailable()
        ensureOpSignIn(effectiveOpAccount)
        // A blank result means the `op` command failed; runCommandAndCapture has already logged
        // its error output.
        val vaultExists = checkVaultExists(effectiveVaultName)
        if (!vaultExists) {
            project.logger.error("Vault '$effectiveVaultName' not found in 1Password account.")
            throw IllegalArgumentException("Vault '$effectiveVaultName' not found.")
        }

        // Validate configuration for default fields
        if (extension.productFlavors.isEmpty()) {
            // The secret note is resolved only in this branch, so a build that configures flavors
            // needs no default secretNote here.
            val effectiveSecretNote = determineEffectiveValue("secretNote", extension.secretNote)
            // Check if the note exists
            val noteExists = checkItemExists(effectiveSecretNote, effectiveVaultName)
            if (!noteExists) {
                project.logger.error("Secret note '$effectiveSecretNote' not found in vault '$effectiveVaultName'.")
                throw IllegalArgumentException("Secret note '$effectiveSecretNote' not found.")
            }

            // Check all fields exist in the 1Password note
            val fields = extension.getFields()
            val missingFields = mutableListOf<String>()

            // Each label costs one `op` call that reveals the value, so a label whose value is
            // blank is reported as missing, just like a label that does not exist.
            for (field in fields) {
                val exists = checkFieldExists(effectiveSecretNote, field.onePassLabel, effectiveVaultName)
                if (!exists) {
                    missingFields.add(field.onePassLabel)
                }
            }

            // Missing fields only warn, so validation passes; the fetch methods later skip them
            // and warn again when writing.
            if (missingFields.isNotEmpty()) {
                project.logger.warn("The following fields are not found in the 1Password note: ${missingFields.joinToString(", ")}")
            } else {
                project.logger.lifecycle("All ${fields.size} fields exist in the 1Password note.")
            }
        }

        // Validate configuration for product flavors
        for (flavor in extension.productFlavors) {
            validateConfigurationForFlavor(flavor)
        }
    }

    /**
     * Reads only from the extension-level secret note. A field whose fetch returns null is left
     * out of the map, so with 5 fields of which 2 are blank the log reads "3 out of 5", and at
     * most 3 properties are written.
     */
    fun fetchAndSaveSecrets() {
        val effectiveOpAccount = determineEffectiveValue("opAccount", extension.opAccount)
        val effectiveVaultName = determineEffectiveValue("vaultName", extension.vaultName)
        val effectiveSecretNote = determineEffectiveValue("secretNote", extension.secretNote)
        val effectiveOutputFileName = determineEffectiveValue("outputFileName", extension.outputFileName)

        validateOpCliAvailable()
        ensureOpSignIn(effectiveOpAccount)

        val fieldValues = mutableMapOf<String, String>()

        val fields = extension.getFields()
        project.logger.lifecycle("Fetching ${fields.size} fields from 1Password...")
        for (field in fields) {
            // The label= prefix is handed to `op`'s --fields option so the field is selected by
            // its label.
            val value = fetchField(effectiveSecretNote, "label=${field.onePassLabel}", effectiveVaultName)
            if (value != null) {
                // Values are keyed by projectPropertyName, so when two fields share that name, the
                // one fetched last wins.
                fieldValues[field.projectPropertyName] = value
            }
        }

        project.logger.lifecycle("Successfully fetched ${fieldValues.size} out of ${fields.size} fields.")

        val secrets = SecretValues(fieldValues)
        val buildDir = ensureBuildDirectoryExists()
        val secretsFile = File(buildDir, effectiveOutputFileName)

        // The full field list is passed, not just the fetched values, so each missing field gets
        // its own warning while writing.
        writeSecretsToProperties(fields, secrets, secretsFile)
    }

    /**
     * Only the secret note can differ per flavor. Account, vault and output file name still come
     * from the extension or its fallbacks, so every flavor writes to the same file name in the
     * build directory.
     */
    fun fetchAndSaveSecretsForFlavor(flavorConfig: ProductFlavorConfig) {
        val effectiveOpAccount = determineEffectiveValue("opAccount", extension.opAccount)
        val effectiveVaultName = determineEffectiveValue("vaultName", extension.vaultName)
        val effectiveSecretNote = determineEffectiveValue("secretNote", flavorConfig.secretNote ?: extension.secretNote)
        val effectiveOutputFileName = determineEffectiveValue("outputFileName", extension.outputFileName)

        validateOpCliAvailable()
        ensureOpSignIn(effectiveOpAccount)

        // Combine global fields and flavor-specific fields
        val globalFields = extension.getFields()
        val flavorFields = flavorConfig.getFields()
        // Global fields come first, so a flavor field with the same projectPropertyName overwrites
        // the global value, both in fieldValues and in the written properties.
        val allFields = globalFields + flavorFields

        val fieldValues = mutableMapOf<String, String>()

        project.logger.lifecycle("Fetching ${allFields.size} fields from 1Password for flavor '${flavorConfig.name}'...")
        for (field in allFields) {
            val value = fetchField(effectiveSecretNote, "label=${field.onePassLabel}", effectiveVaultName)
            if (value != null) {
                fieldValues[field.projectPropertyName] = value
            }
        }

        project.logger.lifecycle("Successfully fetched ${fieldValues.size} out of ${allFields.size} fields for flavor '${flavorConfig.name}'.")

        val secrets = SecretValues(fieldValues)
        val buildDir = ensureBuildDirectoryExists()
        val secretsFile = File(buildDir, effectiveOutputFileName)

        writeSecretsToProperties(allFields, secrets, secretsFile)
    }

    /**
     * Builds the whole Properties object in memory and writes the file once at the end, even when
     * no field has a value.
     */
    private fun writeSecretsToProperties(
        fields: List<OnePassField>,
        secrets: SecretValues,
        secretsFile: File,
    ) {
        val properties = Properties()

        for (field in fields) {
            when (field) {
                is OnePassField.StringField -> {
                    val value = secrets.getOptionalString(field.projectPropertyName)
                    if (value != null) {
                        properties.setProperty(field.projectPropertyName, value)
                        project.logger.lifecycle("Added '${field.projectPropertyName}' to secrets.properties")
                    } else {
                        project.logger.warn("No value found for string field '${field.projectPropertyName}' (label: ${field.onePassLabel})")
                    }
                }
                is OnePassField.FileField -> {
                    val value = secrets.getOptionalString(field.projectPropertyName)
                    if (value != null) {
                        // Decoding and writing errors are caught per field: the error is logged,
                        // the property is left out, and the remaining fields are still processed.
                        try {
                            val file = writeBase64File(value, field.fileName)
                            // For a file field, the property holds the absolute path of the
                            // decoded file, not its content.
                            properties.setProperty(field.projectPropertyName, file.absolutePath)
                            project.logger.lifecycle("Saved file for '${field.projectPropertyName}' at ${file.absolutePath} and added to secrets.properties")
                        } catch (e: Exception) {
                            project.logger.error("Failed to save file for '${field.projectPropertyName}': ${e.message}")
                        }
                    } else {
                        project.logger.warn("No value found for file field '${field.projectPropertyName}' (label: ${field.onePassLabel})")
                    }
                }
            }
        }

        // writer() replaces any existing file. Properties.store escapes the values and writes the
        // header comment plus a timestamp line.
        secretsFile.writer().use { writer ->
            properties.store(writer, "Secrets from 1Password")
        }

        project.logger.lifecycle("Wrote secrets to ${secretsFile.absolutePath}")
    }

    /**
     * Repeats the CLI check and the sign-in for each flavor, then applies the same vault, note and
     * field checks as the default path, using the merged field list.
     */
    private fun validateConfigurationForFlavor(flavorConfig: ProductFlavorConfig) {
        val effectiveOpAccount = determineEffectiveValue("opAccount", extension.opAccount)
        val effectiveVaultName = determineEffectiveValue("vaultName", extension.vaultName)
        val effectiveSecretNote = determineEffectiveValue("secretNote", flavorConfig.secretNote ?: extension.secretNote)

        validateOpCliAvailable()
        ensureOpSignIn(effectiveOpAccount)

        val vaultExists = checkVaultExists(effectiveVaultName)
        if (!vaultExists) {
            project.logger.error("Vault '$effectiveVaultName' not found in 1Password account.")
            throw IllegalArgumentException("Vault '$effectiveVaultName' not found.")
        }

        val noteExists = checkItemExists(effectiveSecretNote, effectiveVaultName)
        if (!noteExists) {
            project.logger.error("Secret note '$effectiveSecretNote' not found in vault '$effectiveVaultName'.")
            throw IllegalArgumentException("Secret note '$effectiveSecretNote' not found.")
        }

        // Combine global fields and flavor-specific fields
        val globalFields = extension.getFields()
        val flavorFields = flavorConfig.getFields()
        val allFields = globalFields + flavorFields

        // Validate that all fields (global + flavor-specific) exist in the 1Password note
        val missingFields = mutableListOf<String>()

        for (field in allFields) {
            val exists = checkFieldExists(effectiveSecretNote, field.onePassLabel, effectiveVaultName)
            if (!exists) {
                missingFields.add(field.onePassLabel)
            }
        }

        if (missingFields.isNotEmpty()) {
            project.logger.warn("The following fields are not found in the 1Password note for flavor '${flavorConfig.name}': ${missingFields.joinToString(", ")}")
        } else {
            project.logger.lifecycle("All ${allFields.size} fields exist in the 1Password note for flavor '${flavorConfig.name}'.")
        }
    }

    /**
     * Any successful command counts as existing; the JSON output is never parsed.
     */
    private fun checkVaultExists(vaultName: String): Boolean {
        val result = runCommandAndCapture("op", "vault", "get", vaultName, "--format", "json")
        return result.isNotBlank()
    }

    private fun checkItemExists(
        itemName: String,
        vaultName: String,
    ): Boolean {
        val result = runCommandAndCapture("op", "item", "get", itemName, "--vault", vaultName, "--format", "json")
        return result.isNotBlank()
    }

    /**
     * Relies on fetchField, so a field that exists but holds a blank value reports false.
     */
    private fun checkFieldExists(
        itemName: String,
        fieldLabel: String,
        vaultName: String,
    ): Boolean {
        val value = fetchField(itemName, "label=$fieldLabel", vaultName)
        return value != null
    }

    /**
     * fileName is resolved against the build directory, and any existing file is overwritten. The
     * basic Base64 decoder throws IllegalArgumentException on characters outside the alphabet,
     * including line breaks, and the caller catches this.
     */
    private fun writeBase64File(
        base64Content: String,
        fileName: String,
    ): File {
        ensureBuildDirectoryExists()

        val file = project.layout.buildDirectory.file(fileName).get().asFile
        val bytes = Base64.getDecoder().decode(base64Content)
        file.writeBytes(bytes)
        return file
    }

    // Resolves a setting from the extension, then a project property, then an OP_* environment variable
    private fun determineEffectiveValue(
        propertyName: String,
        extensionValue: String?,
    ): String {
        // Example: for "vaultName" with no extension value and no -PvaultName, the variable
        // OP_VAULTNAME is read. A project property that is not a String is skipped by the safe
        // cast.
        val value = extensionValue
            ?: project.findProperty(propertyName) as? String
            ?: System.getenv("OP_${propertyName.uppercase(Locale.ROOT)}")
            ?: throw IllegalArgumentException(
                """
                $propertyName must be provided via one of these methods:
                1) Extension in build.gradle(.kts):
                   onePass {
                       $propertyName = "your-value"
                   }
                2) Project property: -P$propertyName=your-value
                3) Environment variable: OP_${propertyName.uppercase(Locale.ROOT)}=your-value
                """.trimIndent()
            )
        // A blank value is not skipped in favour of a later source; it fails here instead.
        require(value.isNotBlank()) { "$propertyName must not be blank" }
        return value
    }

    /**
     * Relies on runCommandAndCapture returning blank output for a failed command.
     */
    private fun validateOpCliAvailable() {
        val opVersionResult = runCommandAndCapture("op", "--version")
        if (opVersionResult.isBlank()) {
            throw IllegalArgumentException(
                "Error: 1Password CLI (`op`) not found."
            )
        }
    }

    private fun ensureOpSignIn(opAccount: String) {
        // Dots in the account become underscores; for example, account "a.b.c" maps to
        // OP_SESSION_a_b_c.
        val sessionEnvVar = "OP_SESSION_${opAccount.replace(".", "_")}"

        // Re-read on every call. If the variable is unset, the token becomes null and `op signin`
        // runs again, even if an earlier call in the same run already signed in.
        sessionToken = System.getenv(sessionEnvVar)

        if (sessionToken.isNullOrEmpty()) {
            project.logger.lifecycle("Signing into 1Password account: $opAccount")
            sessionToken = runOpSignIn(opAccount)
        }
    }

    /**
     * Unlike runCommandAndCapture, a non-zero exit here throws IllegalStateException. Stdout is
     * captured as the token, while stderr goes straight to the process's error stream so `op`'s
     * messages stay visible.
     */
    private fun runOpSignIn(opAccount: String): String {
        val output = ByteArrayOutputStream()

        val result =
            project.exec {
                commandLine = listOf("op", "signin", "--account", opAccount, "--raw")
                standardOutput = output
                errorOutput = System.err
                isIgnoreExitValue = true
            }

        if (result.exitValue != 0) {
            throw IllegalStateException("Failed to sign in to 1Password exitValue: ${result.exitValue}")
        }

        // --raw makes stdout hold only the token; trim drops the trailing newline.
        return output.toString(Charsets.UTF_8).trim()
    }

    private fun fetchField(
        secretNote: String,
        field: String,
        vaultName: String,
    ): String? {
        project.logger.debug("Fetching field: $field")

        // --reveal asks `op` to print concealed values in clear text rather than masked.
        val fieldValue = runCommandAndCapture(
            "op", "item", "get", secretNote,
            "--vault", vaultName,
            "--fields", field, "--reveal"
        ).trim()
        // Blank output becomes null, so an empty field value and a failed command look the same to
        // callers.
        return fieldValue.ifBlank { null }
    }

    private fun runCommandAndCapture(vararg args: String): String {
        val output = ByteArrayOutputStream()
        val errorOutputStream = ByteArrayOutputStream()

        val result =
            project.exec {
                commandLine = args.toList()
                if (sessionToken != null) {
                    // The account is resolved again for each command by the same rules, so the
                    // variable name matches the one ensureOpSignIn read.
                    val opAccount = determineEffectiveValue("opAccount", extension.opAccount)
                    environment["OP_SESSION_${opAccount.replace(".", "_")}"] = sessionToken
                }
                standardOutput = output
                errorOutput = errorOutputStream
                // Ignoring the exit value stops Gradle from throwing, so the exit code can be
                // checked below and turned into an empty result.
                isIgnoreExitValue = true
            }

        return if (result.exitValue == 0) {
            output.toString(Charsets.UTF_8)
        } else {
            val errorMessage = errorOutputStream.toString(Charsets.UTF_8)
            project.logger.error("Command failed: ${args.joinToString(" ")}\nError: $errorMessage")
            "" // Return empty string instead of throwing exception
        }
    }

    /**
     * Returns the build directory whether or not it had to be created; both writeBase64File and
     * the fetch methods call it before writing.
     */
    private fun ensureBuildDirectoryExists(): File {
        val buildDir: File = project.layout.buildDirectory.get().asFile
        if (!buildDir.exists()) {
            project.logger.lifecycle("Creating build directory: ${buildDir.absolutePath}")
            buildDir.mkdirs()
        }
        return buildDir
    }
}
