/*
 * Groups fixed file names as compile-time constants, so every use inlines the same literal string.
 */
package ch.obralix.onepass.model

/**
 * File name constants for temporary files and outputs.
 */
object OnePassFileNames {
    /**
     * The three temporary names share the temp- prefix; the output, version and config names do
     * not.
     */
    const val KEYSTORE = "temp-keystore.jks"
    const val GOOGLE_FIREBASE_SA = "temp-google-firebase-sa.json"
    const val GOOGLE_PLAY_SA = "temp-google-play-sa.json"
    const val OUTPUT_PROPERTIES = "output.properties"
    const val VERSION_FILE = "version.txt"
    const val CONFIG_PROPERTIES = "config.properties"
}
