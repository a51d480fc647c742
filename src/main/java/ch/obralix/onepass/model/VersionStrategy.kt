package ch.obralix.onepass.model

/**
 * How incrementVersionCode computes the next version code.
 */
enum class VersionStrategy {
    /** yyyyMMdd followed by a two-digit counter for the day, e.g. 2024031500. */
    DATE_CODE
}
