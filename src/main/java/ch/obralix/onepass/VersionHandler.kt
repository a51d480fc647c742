package ch.obralix.onepass

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Version handler class:
 * - Calculates the version code based on the current date.
 * - stores the result in the version file
 */
class VersionHandler {
  fun calculateVersionCode(versionFile: File): Int {
    val currentDateText = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
    val currentDate = currentDateText.toLong()
    val lastVersionCode = if (versionFile.exists()) {
      versionFile.readText().trim().toLong()
    } else {
      2024010100L
    }

    // calculate new version code
    val newVersionCode = if (lastVersionCode / 100 == currentDate) {
      // Same day, increment last version number
      lastVersionCode + 1
    } else {
      // Starts the day's counter at 00, e.g. 20240315 * 100 = 2024031500.
      currentDate * 100
    }

    // ensure new version code is greater than the last version code
    val finalVersionCode = if (newVersionCode > lastVersionCode) newVersionCode else lastVersionCode + 1

    versionFile.writeText(finalVersionCode.toString())
    return finalVersionCode.toInt()
  }
}
