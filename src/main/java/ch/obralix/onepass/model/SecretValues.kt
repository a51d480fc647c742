package ch.obralix.onepass.model

/**
 * Fetched field values, keyed by project property name.
 */
class SecretValues(private val values: Map<String, String?>) {
    fun getOptionalString(key: String): String? = values[key]
}
