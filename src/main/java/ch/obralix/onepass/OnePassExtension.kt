/*
 * Holds a Gradle build script's settings for an account, a vault, a secret note, output file names
 * and label-to-property field mappings, either at top level or per named product flavor. Scripts
 * register fields through stringField and fileField, and configure flavors through productFlavors.
 * validate then checks that account and vault are set, and that a note is named at top level when
 * there are no flavors or on every flavor otherwise.
 */
package ch.obralix.onepass

import ch.obralix.onepass.model.OnePassField
import ch.obralix.onepass.model.OnePassFileNames
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory

/**
 * The injected ObjectFactory is used only to build the flavor container.
 */
open class OnePassExtension @Inject constructor(objectFactory: ObjectFactory) {

    var opAccount: String? = null
    var vaultName: String? = null
    var secretNote: String? = null
    var outputFileName: String = OnePassFileNames.OUTPUT_PROPERTIES
    var versionFileName: String = OnePassFileNames.VERSION_FILE

    /**
     * Each entry is a ProductFlavorConfig named by the build script, so the name is the key that
     * validation messages report.
     */
    val productFlavors: NamedDomainObjectContainer<ProductFlavorConfig> =
        objectFactory.domainObjectContainer(ProductFlavorConfig::class.java)
    /**
     * Fields keep their registration order, and duplicate labels or property names are not
     * rejected.
     */
    private val fields: MutableList<OnePassField> = mutableListOf()

    fun productFlavors(action: Action<NamedDomainObjectContainer<ProductFlavorConfig>>) {
        action.execute(productFlavors)
    }

    fun stringField(onePassLabel: String, projectPropertyName: String) {
        fields += OnePassField.StringField(onePassLabel, projectPropertyName)
    }

    fun fileField(onePassLabel: String, projectPropertyName: String, fileName: String) {
        fields += OnePassField.FileField(onePassLabel, projectPropertyName, fileName)
    }

    // Returns a copy so callers cannot modify the registered fields
    fun getFields(): List<OnePassField> = fields.toList()

    /**
     * With any flavor present, the top-level secretNote is ignored, so one flavor "free" with no
     * note fails with a message naming 'free'.
     */
    fun validate() {
        require(!opAccount.isNullOrBlank()) { "opAccount must not be blank" }
        require(!vaultName.isNullOrBlank()) { "vaultName must not be blank" }
        if (productFlavors.isEmpty()) {
            require(!secretNote.isNullOrBlank()) {
                "secretNote must not be blank when no productFlavors are defined"
            }
        }
        if (productFlavors.isNotEmpty()) {
            productFlavors.forEach {
                require(!it.secretNote.isNullOrBlank()) {
                    "secretNote must not be blank for product flavor '${it.name}'"
                }
            }
        }
    }

    /**
     * Its note and field list are separate from the top-level ones.
     */
    open class ProductFlavorConfig(val name: String) {
        var secretNote: String? = null

        private val fields: MutableList<OnePassField> = mutableListOf()

        fun stringField(onePassLabel: String, projectPropertyName: String) {
            fields += OnePassField.StringField(onePassLabel, projectPropertyName)
        }

        fun fileField(onePassLabel: String, projectPropertyName: String, fileName: String) {
            fields += OnePassField.FileField(onePassLabel, projectPropertyName, fileName)
        }

        // Returns a copy so callers cannot modify the registered fields
        fun getFields(): List<OnePassField> = fields.toList()
    }
}
