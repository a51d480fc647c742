/*
 * Drives the 1Password `op` command-line tool through Gradle's ExecOperations for two jobs:
 * checking that the configured vault, note and fields exist, and fetching field values into a Java
 * properties file in the given build directory. Each public entry point first resolves its
 * settings from the extension, then a Gradle property, then an OP_-prefixed environment variable.
 * It then checks that `op --version` answers, signs in, and runs one `op item get` per field.
 * Sign-in fills two mutable fields that every later command reads to set the OP_SESSION_ variable,
 * so ensureOpSignIn must run before any vault, item or field lookup. File-type fields are
 * Base64-decoded into files, and the properties file records their absolute paths instead of the
 * encoded content.
 */
package ch.obralix.onepass.internal

import ch.obralix.onepass.extension.OnePassExtension
import ch.obralix.onepass.extension.OnePassExtension.ProductFlavorConfig
import ch.obralix.onepass.model.OnePassField
import ch.obralix.onepass.model.SecretValues
import org.gradle.api.logging.Logger
import org.gradle.process.ExecOperations
import java.io.File
import java.util.Base64
import java.util.Properties

/**
 * propertyResolver and envVarResolver look values up by name and return null when unset;
 * buildDirectory receives both the properties file and every decoded file.
 */
class OnePassSecretsFetcher(
    private val extension: OnePassExtension,
    private val logger: Logger,
    private val execOperations: ExecOperations,
    private val buildDirectory: File,
    private val propertyResolver: (String) -> String?,
    private val envVarResolver: (String) -> String?,
) {

    /**
     * Set by ensureOpSignIn, either from the OP_SESSION_<account> environment variable or from `op
     * signin --raw`; while null, commands run without an injected session variable.
     */
    private var sessionToken: String? = null
    /**
     * Recorded before the token is looked up; its dots are replaced by underscores to build the
     * session variable name.
     */
    private var activeAccount: String? = null

    /**
     * Validates the 1Password CLI configuration, the global fields and the per-flavor fields, if configured,
     * without fetching secrets.
     */
    fun validateConfiguration() {
        // Settings are resolved again on every call; if none of the three sources gives a
        // non-blank value, an IllegalArgumentException is thrown before any CLI process starts.
        val effectiveOpAccount = determineEffectiveValue(
            propertyName = PROP_OP_ACCOUNT,
            extensionValue = extension.opAccount.orNull
        )
        val effectiveVaultName = determineEffectiveValue(
            propertyName = PROP_VAULT_NAME,
            extensionValue = extension.vaultName.orNull
        )

        // Validate op CLI is available
        validateOpCliAvailable()

        // Sign in to 1Password if necessary
        ensureOpSignIn(effectiveOpAccount)

        // Check if vault exists
        if (!checkVaultExists(effectiveVaultName)) {
            logger.error("Vault '$effectiveVaultName' not found in 1Password account.")
            throw IllegalArgumentException("Vault '$effectiveVaultName' not found.")
        }

        // If no product flavors are configured, validate the global secrets
        if (extension.productFlavors.isEmpty()) {
            val effectiveSecretNote = determineEffectiveValue(
                propertyName = PROP_SECRET_NOTE,
                extensionValue = extension.secretNote.orNull
            )

            // Check if secret note exists
            if (!checkItemExists(effectiveSecretNote, effectiveVaultName)) {
                logger.error("Secret note '$effectiveSecretNote' not found in vault '$effectiveVaultName'.")
                throw IllegalArgumentException("Secret note '$effectiveSecretNote' not found.")
            }

            val fields = extension.fields
            val missingFields = mutableListOf<String>()
            // Missing labels are only collected and warned about, so validation does not fail for
            // them; each check is a separate `op item get` process.
            fields.forEach { field ->
                if (!checkFieldExists(effectiveSecretNote, field.onePassLabel, effectiveVaultName)) {
                    missingFields.add(field.onePassLabel)
                }
            }

            if (missingFields.isNotEmpty()) {
                logger.warn("The following fields are not found in the 1Password note: ${missingFields.joinToString(", ")}")
            } else {
                logger.lifecycle("All ${fields.size} fields exist in the 1Password note.")
            }
        }

        // Validate fields for each product flavor
        extension.productFlavors.forEach { flavor ->
            validateConfigurationForFlavor(flavor)
        }
    }

    /**
     * Fetches secrets from 1Password and writes them to a secrets properties file.
     */
    fun fetchAndSaveSecrets() {
        val effectiveOpAccount = determineEffectiveValue(
            propertyName = PROP_OP_ACCOUNT,
            extensionValue = extension.opAccount.orNull
        )
        val effectiveVaultName = determineEffectiveValue(
            propertyName = PROP_VAULT_NAME,
            extensionValue = extension.vaultName.orNull
        )
        val effectiveSecretNote = determineEffectiveValue(
            propertyName = PROP_SECRET_NOTE,
            extensionValue = extension.secretNote.orNull
        )
        // The extension value is read with get(), and a value returned that way is non-null, so it
        // takes precedence over -P and environment settings.
        val effectiveOutputFileName = determineEffectiveValue(
            propertyName = PROP_OUTPUT_FILE_NAME,
            extensionValue = extension.outputFileName.get()
        )

        // Validate op CLI is available
        validateOpCliAvailable()

        // Sign in to 1Password if necessary
        ensureOpSignIn(effectiveOpAccount)

        // Keyed by projectPropertyName; fields that are absent or whose command fails are left out
        // rather than stored as null.
        val fieldValues = mutableMapOf<String, String?>()
        val fields = extension.fields // Use global fields

        logger.lifecycle("Fetching ${fields.size} fields from 1Password...")
        // The "label=" selector makes `op` match the field by its label rather than by its id.
        fields.forEach { field ->
            val value = fetchField(
                secretNote = effectiveSecretNote,
                field = "label=${field.onePassLabel}",
                vaultName = effectiveVaultName
            )
            if (value != null) {
                fieldValues[field.projectPropertyName] = value
            }
        }
        // For example, five configured fields with one absent from the note log "4 out of 5".
        logger.lifecycle("Successfully fetched ${fieldValues.size} out of ${fields.size} fields.")

        val secrets = SecretValues(fieldValues)

        // Ensure the build directory exists
        val buildDir = ensureBuildDirectoryExists()

        // The properties file is resolved against the build directory, and an existing file of
        // that name is replaced.
        val secretsFile = File(buildDir, effectiveOutputFileName)

        writeSecretsToProperties(
            fields = fields,
            secrets = secrets,
            secretsFile = secretsFile,
        )
    }

    /**
     * Fetches secrets for a specific product flavor and writes them to the secrets properties file.
     * Fields from both the global and per-flavor configurations are combined.
     */
    fun fetchAndSaveSecretsForFlavor(flavorConfig: ProductFlavorConfig) {
        val effectiveOpAccount = determineEffectiveValue(
            propertyName = PROP_OP_ACCOUNT,
            extensionValue = extension.opAccount.orNull
        )
        val effectiveVaultName = determineEffectiveValue(
            propertyName = PROP_VAULT_NAME,
            extensionValue = extension.vaultName.orNull
        )
        // The flavor's own note wins; without one, the global note is used, then the property and
        // environment fallbacks.
        val effectiveSecretNote = determineEffectiveValue(
            propertyName = PROP_SECRET_NOTE,
            extensionValue = flavorConfig.secretNote.orNull ?: extension.secretNote.orNull
        )
        val effectiveOutputFileName = determineEffectiveValue(
            propertyName = PROP_OUTPUT_FILE_NAME,
            extensionValue = extension.outputFileName.get()
        )

        // Validate op CLI is available
        validateOpCliAvailable()

        // Sign in to 1Password if necessary
        ensureOpSignIn(effectiveOpAccount)

        // Combine global and flavor-specific fields
        val globalFields = extension.fields
        val flavorFields = flavorConfig.fields
        // Global fields come first; if a flavor field reuses a projectPropertyName, its value is
        // stored later and overwrites the global one in both the map and the Properties.
        val allFields = globalFields + flavorFields

        val fieldValues = mutableMapOf<String, String?>()
        logger.lifecycle("Fetching ${allFields.size} fields from 1Password for flavor '${flavorConfig.name}'...")
        allFields.forEach { field ->
            val value = fetchField(
                secretNote = effectiveSecretNote,
                field = "label=${field.onePassLabel}",
                vaultName = effectiveVaultName
            )
            if (value != null) {
                fieldValues[field.projectPropertyName] = value
            }
        }
        logger.lifecycle("Successfully fetched ${fieldValues.size} out of ${allFields.size} fields for flavor '${flavorConfig.name}'.")

        val secrets = SecretValues(fieldValues)

        // Ensure the build directory exists
        val buildDir = ensureBuildDirectoryExists()

        val secretsFile = File(buildDir, effectiveOutputFileName)

        writeSecretsToProperties(
            fields = allFields,
            secrets = secrets,
            secretsFile = secretsFile,
        )
    }

    /**
     * Walks the configured fields rather than the fetched map, so a field with no fetched value is
     * reported as a warning instead of being silently dropped.
     */
    private fun writeSecretsToProperties(
        fields: List<OnePassField>,
        secrets: SecretValues,
        secretsFile: File,
    ) {
        val properties = Properties()
        fields.forEach { field ->
            when (field) {
                is OnePassField.StringField -> {
                    val stringValue = secrets.getOptionalString(field.projectPropertyName)
                    if (stringValue != null) {
                        properties.setProperty(field.projectPropertyName, stringValue)
                        logger.lifecycle("Added '${field.projectPropertyName}' to ${secretsFile.name}")
                    } else {
                        logger.warn("No value found for string field '${field.projectPropertyName}' (label: ${field.onePassLabel})")
                    }
                }
                is OnePassField.FileField -> {
                    // For file fields, the stored value is expected to be Base64 text, which is
                    // decoded here instead of being written as-is.
                    val base64String = secrets.getOptionalString(field.projectPropertyName)
                    if (base64String != null) {
                        try {
                            // writeBase64File ensures the build directory exists
                            val file = writeBase64File(base64String, field.fileName)
                            // The properties entry holds the absolute path of the decoded file,
                            // not its content.
                            properties.setProperty(field.projectPropertyName, file.absolutePath)
                            logger.lifecycle("Saved file for '${field.projectPropertyName}' at ${file.absolutePath} and added to ${secretsFile.name}")
                        } catch (e: Exception) {
                            logger.error("Failed to save file for '${field.projectPropertyName}': ${e.message}")
                        }
                    } else {
                        logger.warn("No value found for file field '${field.projectPropertyName}' (label: ${field.onePassLabel})")
                    }
                }
            }
        }
        // The file is written even when no property was set, so a run where every fetch fails
        // leaves a properties file holding only the header comment and a timestamp.
        secretsFile.writer().use { writer ->
            properties.store(writer, "Secrets from 1Password")
        }
        logger.lifecycle("Wrote secrets to ${secretsFile.absolutePath}")
    }

    /**
     * Validates the configuration for a specific product flavor, including global and flavor-specific fields.
     */
    private fun validateConfigurationForFlavor(flavorConfig: ProductFlavorConfig) {
        val effectiveOpAccount = determineEffectiveValue(
            propertyName = PROP_OP_ACCOUNT,
            extensionValue = extension.opAccount.orNull
        )
        val effectiveVaultName = determineEffectiveValue(
            propertyName = PROP_VAULT_NAME,
            extensionValue = extension.vaultName.orNull
        )
        val effectiveSecretNote = determineEffectiveValue(
            propertyName = PROP_SECRET_NOTE,
            extensionValue = flavorConfig.secretNote.orNull ?: extension.secretNote.orNull
        )

        // Validate op CLI is available
        validateOpCliAvailable()

        // Sign in to 1Password if necessary
        ensureOpSignIn(effectiveOpAccount)

        // Check if vault exists
        if (!checkVaultExists(effectiveVaultName)) {
            logger.error("Vault '$effectiveVaultName' not found in 1Password account.")
            throw IllegalArgumentException("Vault '$effectiveVaultName' not found.")
        }

        // Check if secret note exists
        if (!checkItemExists(effectiveSecretNote, effectiveVaultName)) {
            logger.error("Secret note '$effectiveSecretNote' not found in vault '$effectiveVaultName'.")
            throw IllegalArgumentException("Secret note '$effectiveSecretNote' not found.")
        }

        // Combine global and flavor-specific fields
        val globalFields = extension.fields
        val flavorFields = flavorConfig.fields
        val allFields = globalFields + flavorFields

        val missingFields = mutableListOf<String>()
        allFields.forEach { field ->
            if (!checkFieldExists(effectiveSecretNote, field.onePassLabel, effectiveVaultName)) {
                missingFields.add(field.onePassLabel)
            }
        }

        if (missingFields.isNotEmpty()) {
            logger.warn("The following fields are not found in the 1Password note for flavor '${flavorConfig.name}': ${missingFields.joinToString(", ")}")
        } else {
            logger.lifecycle("All ${allFields.size} fields exist in the 1Password note for flavor '${flavorConfig.name}'.")
        }
    }

    /**
     * Existence is inferred from non-blank output; because failed commands yield an empty string,
     * an authentication or network failure also reads as "vault not found".
     */
    private fun checkVaultExists(vaultName: String): Boolean {
        val output = runCommandAndCapture(
            "op", "vault", "get", vaultName,
            "--format", "json"
        )
        return output.isNotBlank()
    }

    private fun checkItemExists(itemName: String, vaultName: String): Boolean {
        val output = runCommandAndCapture(
            "op", "item", "get", itemName,
            "--vault", vaultName,
            "--format", "json"
        )
        return output.isNotBlank()
    }

    /**
     * Fetches the real value with --reveal just to test presence, so a field whose value is blank
     * counts as missing.
     */
    private fun checkFieldExists(itemName: String, fieldLabel: String, vaultName: String): Boolean {
        val value = fetchField(itemName, "label=$fieldLabel", vaultName)
        return value != null
    }

    /**
     * The file name is resolved against the build directory and any existing file is overwritten;
     * the basic decoder rejects line breaks, and for example "aGk=" decodes to the two bytes of
     * "hi".
     */
    private fun writeBase64File(base64Content: String, fileName: String): File {
        ensureBuildDirectoryExists()
        val file = File(buildDirectory, fileName)
        val decoded = Base64.getDecoder().decode(base64Content)
        file.writeBytes(decoded)
        return file
    }

    /**
     * Determines the effective value for configuration properties.
     * Priority: Extension > Gradle Property > Environment Variable
     */
    private fun determineEffectiveValue(
        propertyName: String,
        extensionValue: String?,
    ): String {
        // Example: for "vaultName" with no extension value and no -PvaultName, the lookup reaches
        // the environment variable OP_VAULTNAME. An empty extension string stops the chain here
        // and then fails the blank check below instead of falling back.
        val value = extensionValue
            ?: propertyResolver(propertyName)
            // Check environment variable (OP_UPPERCASED_PROPERTY_NAME)
            ?: envVarResolver("OP_${propertyName.uppercase()}")

        // Throws IllegalArgumentException; the long message is built only when the value is null.
        requireNotNull(value) {
            """
                |$propertyName must be provided via one of these methods:
                |1) Extension in build.gradle(.kts):
                |   onePass {
                |       $propertyName = "your-value"
                |   }
                |2) Project property: -P$propertyName=your-value
                |3) Environment variable: OP_${propertyName.uppercase()}=your-value
                """.trimMargin()
        }

        require(value.isNotBlank()) { "$propertyName must not be blank" }
        return value
    }

    private fun validateOpCliAvailable() {
        // A non-zero exit or empty output from the version command is treated as the CLI being
        // unavailable.
        val precheck = runCommandAndCapture("op", "--version")
        if (precheck.isBlank()) throw IllegalArgumentException("Error: 1Password CLI (`op`) not found.")
    }

    private fun ensureOpSignIn(opAccount: String) {
        activeAccount = opAccount
        // For example, account "a.b" maps to OP_SESSION_a_b, the variable name that
        // runCommandAndCapture later injects.
        val envVarName = "OP_SESSION_${opAccount.replace(".", "_")}"
        // A session token already in the environment is reused without checking that it is still
        // valid, and interactive sign-in is skipped.
        sessionToken = envVarResolver(envVarName)

        if (sessionToken.isNullOrEmpty()) {
            logger.lifecycle("Signing into 1Password account: $opAccount")
            sessionToken = runOpSignIn(opAccount)
        }
    }

    private fun runOpSignIn(opAccount: String): String {
        val output = java.io.ByteArrayOutputStream()
        val result = execOperations.exec {
            // --raw makes the CLI print only the session token on stdout; stderr goes to the
            // console so the CLI's messages stay visible.
            setCommandLine(listOf("op", "signin", "--account", opAccount, "--raw"))
            standardOutput = output
            errorOutput = System.err
            isIgnoreExitValue = true
        }
        // Unlike runCommandAndCapture, a failed sign-in throws IllegalStateException instead of
        // returning an empty result.
        if (result.exitValue != 0) {
            throw IllegalStateException("Failed to sign in to 1Password exitValue: ${result.exitValue}")
        }
        // Trimmed to drop the trailing newline, so the token can be passed as an environment
        // value.
        return output.toString(Charsets.UTF_8).trim()
    }

    /**
     * Command failures and blank fields both come back as null; trimming also removes any leading
     * or trailing whitespace from real secret values.
     */
    private fun fetchField(secretNote: String, field: String, vaultName: String): String? {
        logger.debug("Fetching field: $field")
        val fieldValue = runCommandAndCapture(
            "op", "item", "get", secretNote,
            "--vault", vaultName, "--fields", field, "--reveal"
        ).trim()
        return fieldValue.ifBlank { null }
    }

    /**
     * Starts one `op` process per call and ignores the exit value so it can be checked here;
     * stdout is returned only on exit 0, and otherwise the command and its stderr are logged and
     * "" is returned.
     */
    private fun runCommandAndCapture(vararg args: String): String {
        val output = java.io.ByteArrayOutputStream()
        val errorOutputStream = java.io.ByteArrayOutputStream()
        val result = execOperations.exec {
            setCommandLine(args.toList())

            // The session variable is added only once both the account and the token are known;
            // before sign-in, the child process runs with the Gradle process's inherited
            // environment.
            activeAccount?.let { account ->
                sessionToken?.let { token ->
                    val envVarName = "OP_SESSION_${account.replace(".", "_")}"
                    environment[envVarName] = token
                }
            }
            standardOutput = output
            errorOutput = errorOutputStream
            isIgnoreExitValue = true
        }

        return if (result.exitValue == 0) {
            output.toString(Charsets.UTF_8)
        } else {
            val errorMessage = errorOutputStream.toString(Charsets.UTF_8)
            // Only stderr is logged; stdout, which carries revealed values, is discarded on
            // failure.
            logger.error("Command failed: ${args.joinToString(" ")}\nError: $errorMessage")
            ""
        }
    }

    /**
     * Ensures that the build directory exists, creating it if necessary.
     */
    private fun ensureBuildDirectoryExists(): File {
        // mkdirs also creates missing parent directories; its boolean result is not checked, so a
        // creation failure shows up only when a file is written.
        if (!buildDirectory.exists()) {
            logger.lifecycle("Creating build directory: ${buildDirectory.absolutePath}")
            buildDirectory.mkdirs()
        }
        return buildDirectory
    }

    /**
     * These names serve as Gradle property names and, uppercased with an OP_ prefix, as
     * environment variable names: OP_OPACCOUNT, OP_VAULTNAME, OP_SECRETNOTE and OP_OUTPUTFILENAME.
     */
    companion object {
        // Property names
        private const val PROP_OP_ACCOUNT = "opAccount"
        private const val PROP_VAULT_NAME = "vaultName"
        private const val PROP_SECRET_NOTE = "secretNote"
        private const val PROP_OUTPUT_FILE_NAME = "outputFileName"
    }
}
