/*
 * Groups two sets of string constants: field specifiers written as "label=NAME", and Gradle
 * property names.
 */
package ch.obralix.onepass

/**
 * Constants for the 1Password plugin configuration.
 */
object OnePassConstants {
    // Field specifiers
    const val BASE64_KEYSTORE_FIELD = "label=BASE64_KEYSTORE"
    const val KEYSTORE_PASSWORD_FIELD = "label=KEYSTORE_PASSWORD"
    const val KEY_ALIAS_FIELD = "label=KEY_ALIAS"
    const val KEY_PASSWORD_FIELD = "label=KEY_PASSWORD"
    const val BASE64_GOOGLE_CREDENTIALS_FIELD = "label=BASE64_GOOGLE_CREDENTIALS_JSON"
    
    // Property names for Gradle properties
    const val KEYSTORE_PATH_PROP = "KEYSTORE_PATH"
    /**
     * Holds the same text as the label in KEYSTORE_PASSWORD_FIELD, without its "label=" prefix;
     * KEY_ALIAS_PROP and KEY_PASSWORD_PROP follow the same pattern.
     */
    const val KEYSTORE_PASSWORD_PROP = "KEYSTORE_PASSWORD"
    const val KEY_ALIAS_PROP = "KEY_ALIAS"
    const val KEY_PASSWORD_PROP = "KEY_PASSWORD"
    const val GOOGLE_CREDENTIALS_PATH_PROP = "GOOGLE_CREDENTIALS_PATH"
}
