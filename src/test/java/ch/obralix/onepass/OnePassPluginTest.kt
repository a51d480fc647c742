package ch.obralix.onepass

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OnePassPluginTest {

    @TempDir
    lateinit var projectDir: File

    private fun buildScript(onePassBlock: String) =
        File(projectDir, "build.gradle").writeText("apply plugin: 'ch.obralix.onepass'\n$onePassBlock\n")

    @Test
    fun `incrementVersionCode starts the day at 00 and counts up on the same day`() {
        buildScript("")
        val configFile = File(projectDir, "config.properties")
        configFile.writeText("2024010105")
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))

        runTask(projectDir, "incrementVersionCode")
        assertEquals("${today}00", configFile.readText())

        runTask(projectDir, "incrementVersionCode")
        assertEquals("${today}01", configFile.readText())
    }

    @Test
    fun `setProjectPropertyFromEnv sets a present variable and leaves the property for an unset one`() {
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        project.extensions.extraProperties.set("unset", "as it was")

        project.setProjectPropertyFromEnv("path", "PATH")
        project.setProjectPropertyFromEnv("unset", "ONEPASS_TEST_VARIABLE_THAT_IS_NOT_SET")

        assertEquals(System.getenv("PATH"), project.extensions.extraProperties.get("path"))
        assertEquals("as it was", project.extensions.extraProperties.get("unset"))
    }

    @Test
    fun `fetchOnePass stops on the extension's checks`() {
        buildScript("onePass { opAccount = ' '; vaultName = 'Vault'; secretNote = 'Note' }")
        val blankAccount = assertThrows(IllegalArgumentException::class.java) { runTask(projectDir, "fetchOnePass") }
        assertEquals("opAccount must not be blank", blankAccount.message)

        buildScript("onePass { opAccount = 'team'; vaultName = 'Vault'; productFlavors { prod {} } }")
        val noFlavorNote = assertThrows(IllegalArgumentException::class.java) { runTask(projectDir, "fetchOnePass") }
        assertEquals("secretNote must not be blank for product flavor 'prod'", noFlavorNote.message)
    }
}
