package ch.obralix.onepass

/**
 * Data class to hold all secrets fetched from 1Password.
 *
 * @property keystoreBase64 Base64-encoded keystore file.
 * @property keystorePassword Password for the keystore file.
 * @property keyAlias Alias for the key in the keystore.
 * @property keyPassword Password for the key in the keystore.
 * @property googleCredentialsBase64 Base64-encoded Google credentials JSON (optional).
 */
data class OnePassSecrets(
    val keystoreBase64: String,
    val keystorePassword: String,
    val keyAlias: String,
    val keyPassword: String,
    val googleCredentialsBase64: String?
)
