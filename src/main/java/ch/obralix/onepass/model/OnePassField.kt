package ch.obralix.onepass.model

/**
 * A field of the 1Password secure note and the project property its value is stored under.
 */
sealed class OnePassField {
    abstract val onePassLabel: String
    abstract val projectPropertyName: String

    /** The field's value is stored as it is. */
    data class StringField(
        override val onePassLabel: String,
        override val projectPropertyName: String
    ) : OnePassField()

    /** The field holds Base64; it is decoded to [fileName] and the property holds that file's path. */
    data class FileField(
        override val onePassLabel: String,
        override val projectPropertyName: String,
        val fileName: String
    ) : OnePassField()
}
