package ch.obralix.onepass.extension

import ch.obralix.onepass.model.OnePassField
import ch.obralix.onepass.model.OnePassFileNames
import ch.obralix.onepass.model.VersionStrategy
import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import javax.inject.Inject

/**
 * Configuration DSL extension for the OnePass Gradle plugin.
 *
 * ## Global fields
 * Use [stringField] and [fileField] in the root scope of the extension block for
 * secrets that are not bound to a single product flavor.
 */
open class OnePassExtension @Inject constructor(
    objectFactory: ObjectFactory
) {
    /**
     * The 1Password account name.
     * Required — must not be blank.
     */
    val opAccount: Property<String> = objectFactory.property(String::class.java)

    /**
     * The 1Password vault name where secrets are stored.
     * Required — must not be blank.
     */
    val vaultName: Property<String> = objectFactory.property(String::class.java)

    /**
     * The title of the 1Password Secure Note containing the secrets.
     * Required when no productFlavors are defined. Must not be blank in that case.
     */
    val secretNote: Property<String> = objectFactory.property(String::class.java)

    /**
     * Output file name for the resolved secrets. Defaults to [OnePassFileNames.OUTPUT_PROPERTIES].
     */
    val outputFileName: Property<String> = objectFactory.property(String::class.java)
        .convention(OnePassFileNames.OUTPUT_PROPERTIES)

    /**
     * Config file name. Defaults to [OnePassFileNames.CONFIG_PROPERTIES].
     */
    val configFileName: Property<String> = objectFactory.property(String::class.java)
        .convention(OnePassFileNames.CONFIG_PROPERTIES)

    /**
     * Version code strategy. Defaults to [VersionStrategy.DATE_CODE].
     * See [VersionStrategy] for options.
     */
    val versionStrategy: Property<VersionStrategy> = objectFactory.property(VersionStrategy::class.java)
        .convention(VersionStrategy.DATE_CODE)

    /**
     * Per-flavor override blocks. Each block contains a [secretNote] title and optional
     * string/file local fields for that flavor.
     */
    val productFlavors: NamedDomainObjectContainer<ProductFlavorConfig> =
        objectFactory.domainObjectContainer(ProductFlavorConfig::class.java) { name ->
            objectFactory.newInstance(ProductFlavorConfig::class.java, name)
        }

    /**
     * Registers a global string field.
     *
     * @param onePassLabel      Label in the 1Password secure note.
     * @param projectPropertyName Project property name the value is stored under.
     */
    fun stringField(onePassLabel: String, projectPropertyName: String) {
        // Duplicate labels are not rejected. Registering the same label twice keeps both entries.
        fieldList.add(OnePassField.StringField(onePassLabel, projectPropertyName))
    }

    /**
     * Registers a global file field.
     *
     * @param onePassLabel      Label in the 1Password secure note.
     * @param projectPropertyName Project property name the value is stored under.
     * @param fileName          Target file name, e.g. "GoogleService-Info.plist".
     */
    fun fileField(onePassLabel: String, projectPropertyName: String, fileName: String) {
        fieldList.add(OnePassField.FileField(onePassLabel, projectPropertyName, fileName))
    }

    /**
     * Returns a fresh copy on each read, so callers cannot change the registered fields.
     * Registration order and duplicates are kept.
     */
    val fields: List<OnePassField> get() = fieldList.toList()
    /**
     * May be declared after fields because that getter has no backing field and reads this list
     * only when called.
     */
    private val fieldList: MutableList<OnePassField> = mutableListOf()

    /** Convenience overload for Kotlin/Groovy trailing lambda usage. */
    fun productFlavors(action: Action<NamedDomainObjectContainer<ProductFlavorConfig>>) {
        // Runs the action right away on the same container the productFlavors property exposes.
        action.execute(productFlavors)
    }

    /**
     * Validates that required properties are set.
     */
    fun validate() {
        // isPresent is checked first because get() throws on an unset property. A failed check
        // throws IllegalArgumentException with the given message.
        require(opAccount.isPresent && opAccount.get().isNotBlank()) {
            "opAccount must not be blank"
        }
        require(vaultName.isPresent && vaultName.get().isNotBlank()) {
            "vaultName must not be blank"
        }
        // The root secretNote is required only when no flavors exist. Once a flavor is declared,
        // the root value is not checked at all.
        if (productFlavors.isEmpty()) {
            require(secretNote.isPresent && secretNote.get().isNotBlank()) {
                "secretNote must not be blank when no productFlavors are defined"
            }
        }
        if (productFlavors.isNotEmpty()) {
            // Stops at the first flavor whose note is unset or blank, so only that flavor is named
            // in the error.
            productFlavors.forEach { flavor ->
                require(flavor.secretNote.isPresent && flavor.secretNote.get().isNotBlank()) {
                    "secretNote must not be blank for product flavor '${flavor.name}'"
                }
            }
        }
    }

    /**
     * Per-flavor configuration block.
     */
    open class ProductFlavorConfig @Inject constructor(
        val name: String,
        objectFactory: ObjectFactory
    ) {
        /**
         * The 1Password Secure Note title for this flavor.
         * Required — must not be blank.
         */
        val secretNote: Property<String> = objectFactory.property(String::class.java)

        private val fieldList: MutableList<OnePassField> = mutableListOf()

        /**
         * Returns a copy of this flavor's fields, in registration order and separate from the
         * global fields.
         */
        val fields: List<OnePassField> get() = fieldList.toList()

        /**
         * No duplicate check, matching the global stringField.
         */
        fun stringField(onePassLabel: String, projectPropertyName: String) {
            fieldList.add(OnePassField.StringField(onePassLabel, projectPropertyName))
        }

        fun fileField(onePassLabel: String, projectPropertyName: String, fileName: String) {
            fieldList.add(OnePassField.FileField(onePassLabel, projectPropertyName, fileName))
        }
    }
}
