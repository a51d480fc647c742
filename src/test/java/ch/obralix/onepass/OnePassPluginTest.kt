/*
 * Runs the plugin's tasks against a real project in a temporary directory and checks what they
 * leave behind or the exception they throw. Each test writes a build.gradle with a onePass block
 * and runs one task through runTask. Tests that fetch secrets first fill the JSON file at
 * OP_STUB_DATA, so the stubbed op serves known vaults, notes and fields.
 */
package ch.obralix.onepass

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Properties
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OnePassPluginTest {

    /**
     * JUnit gives each test a fresh directory, so build.gradle, config.properties and build output
     * never carry over between tests.
     */
    @TempDir
    lateinit var projectDir: File

    /**
     * Overwrites build.gradle on each call, so one test can try several configurations in the same
     * directory.
     */
    private fun buildScript(onePassBlock: String) =
        File(projectDir, "build.gradle").writeText("apply plugin: 'ch.obralix.onepass'\n$onePassBlock\n")

    /**
     * Includes negative bytes, so the Base64 round trip is checked on bytes outside the ASCII
     * range.
     */
    private val keystoreBytes = byteArrayOf(0, 1, 2, -2, -1)

    /** Writes the vaults that stubs/op serves: vault name to item title to field label to value. */
    private fun writeOpData() = File(System.getenv("OP_STUB_DATA")).writeText(
        groovy.json.JsonOutput.toJson(
            mapOf(
                "Vault" to mapOf(
                    "Note" to mapOf(
                        "KEY_ALIAS" to "upload",
                        "KEYSTORE" to Base64.getEncoder().encodeToString(keystoreBytes),
                        "BROKEN_FILE" to "not Base64!"
                    ),
                    "Prod Note" to mapOf("KEY_ALIAS" to "upload-prod", "API_KEY" to "prod-key")
                )
            )
        )
    )

    /**
     * Loads the build/output.properties that fetchOnePass writes; reading fails if the task wrote
     * no file.
     */
    private fun outputProperties() =
        Properties().apply { File(projectDir, "build/output.properties").reader().use { load(it) } }

    @Test
    fun `incrementVersionCode starts the day at 00 and counts up on the same day`() {
        // An empty onePass block is enough, since incrementVersionCode is run here without any
        // fetch settings.
        buildScript("")
        val configFile = File(projectDir, "config.properties")
        // The stored code belongs to an earlier day, so the counter restarts: 2024010105 becomes
        // today's date followed by 00, not 06.
        configFile.writeText("2024010105")
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))

        runTask(projectDir, "incrementVersionCode")
        assertEquals("${today}00", configFile.readText())

        // The second run reads the code just written and raises its two-digit counter by one, from
        // 00 to 01.
        runTask(projectDir, "incrementVersionCode")
        assertEquals("${today}01", configFile.readText())
    }

    @Test
    fun `setProjectPropertyFromEnv sets a present variable and leaves the property for an unset one`() {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        // The property is set first, so the test can show that an unset variable leaves the old
        // value in place.
        project.extensions.extraProperties.set("unset", "as it was")

        project.setProjectPropertyFromEnv("path", "PATH")
        project.setProjectPropertyFromEnv("unset", "ONEPASS_TEST_VARIABLE_THAT_IS_NOT_SET")

        assertEquals(System.getenv("PATH"), project.extensions.extraProperties.get("path"))
        assertEquals("as it was", project.extensions.extraProperties.get("unset"))
    }

    @Test
    fun `fetchOnePass stops on the extension's checks`() {
        buildScript("onePass { opAccount = ' '; vaultName = 'Vault'; secretNote = 'Note' }")
        // A space-only account counts as blank, and the check fails with an
        // IllegalArgumentException.
        val blankAccount = assertThrows(IllegalArgumentException::class.java) { runTask(projectDir, "fetchOnePass") }
        assertEquals("opAccount must not be blank", blankAccount.message)

        // The flavor has no secretNote and none is set at the top level, so the error names the
        // flavor.
        buildScript("onePass { opAccount = 'team'; vaultName = 'Vault'; productFlavors { prod {} } }")
        val noFlavorNote = assertThrows(IllegalArgumentException::class.java) { runTask(projectDir, "fetchOnePass") }
        assertEquals("secretNote must not be blank for product flavor 'prod'", noFlavorNote.message)
    }

    @Test
    fun `fetchOnePass writes string values and decoded files, leaving out what it cannot read`() {
        writeOpData()
        buildScript(
            """
            onePass {
                opAccount = 'my.team'; vaultName = 'Vault'; secretNote = 'Note'
                stringField 'KEY_ALIAS', 'keyAlias'
                fileField 'KEYSTORE', 'keystorePath', 'keystore.jks'
                stringField 'NOT_IN_NOTE', 'missing'
                fileField 'BROKEN_FILE', 'brokenPath', 'broken.bin'
            }
            """
        )
        runTask(projectDir, "fetchOnePass")

        val properties = outputProperties()
        val keystore = File(projectDir, "build/keystore.jks")
        assertEquals("upload", properties.getProperty("keyAlias"))
        // A file field's file lands in the build directory under its fileName, and the property
        // holds that file's absolute path.
        assertEquals(keystore.absolutePath, properties.getProperty("keystorePath"))
        assertArrayEquals(keystoreBytes, keystore.readBytes())
        // NOT_IN_NOTE is not in the note and BROKEN_FILE is not Base64, so neither property is
        // written, and the task still finishes.
        assertEquals(setOf("keyAlias", "keystorePath"), properties.stringPropertyNames())
    }

    @Test
    fun `fetchOnePass for a flavor reads the flavor's note for the global and the flavor's fields`() {
        writeOpData()
        buildScript(
            """
            onePass {
                opAccount = 'my.team'; vaultName = 'Vault'
                stringField 'KEY_ALIAS', 'keyAlias'
                productFlavors { prod { secretNote = 'Prod Note'; stringField 'API_KEY', 'apiKey' } }
            }
            """
        )
        // The task name is fetchOnePass followed by the capitalised flavor name.
        runTask(projectDir, "fetchOnePassProd")

        val properties = outputProperties()
        // The top-level KEY_ALIAS field is read from the flavor's note, which gives upload-prod
        // rather than upload.
        assertEquals("upload-prod", properties.getProperty("keyAlias"))
        assertEquals("prod-key", properties.getProperty("apiKey"))
    }

    @Test
    fun `validateOnePassConfig passes with a missing label and fails on a missing vault or note`() {
        writeOpData()
        // Rewrites build.gradle and runs the task, so each case differs only in its vault and
        // note.
        fun validate(vaultName: String, secretNote: String) {
            buildScript(
                """
                onePass {
                    opAccount = 'my.team'; vaultName = '$vaultName'; secretNote = '$secretNote'
                    stringField 'KEY_ALIAS', 'keyAlias'
                    stringField 'NOT_IN_NOTE', 'missing'
                }
                """
            )
            runTask(projectDir, "validateOnePassConfig")
        }

        // Passes even though NOT_IN_NOTE is absent, because a missing label does not fail
        // validation.
        validate("Vault", "Note")
        val noVault = assertThrows(IllegalArgumentException::class.java) { validate("Nowhere", "Note") }
        assertEquals("Vault 'Nowhere' not found.", noVault.message)
        val noNote = assertThrows(IllegalArgumentException::class.java) { validate("Vault", "Nothing") }
        assertEquals("Secret note 'Nothing' not found.", noNote.message)
    }
}
