package ch.obralix.onepass.internal

import ch.obralix.onepass.model.VersionStrategy
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Version handler class:
 * - Calculates the version code by the given strategy; DATE_CODE bases it on the current date.
 * - stores the result in the version file
 */
class VersionHandler {
  fun calculateVersionCode(versionFile: File, strategy: VersionStrategy): Int {
    val currentDateText = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
    val currentDate = currentDateText.toLong()
    val lastVersionCode = if (versionFile.exists()) {
      versionFile.readText().trim().toLong()
    } else {
      2024010100L
    }

    // calculate new version code
    val newVersionCode = when (strategy) {
      VersionStrategy.DATE_CODE -> if (lastVersionCode / 100 == currentDate) {
        // Same day, increment last version number
        lastVersionCode + 1
      } else {
        // Starts the day's counter at 00, e.g. 20240315 * 100 = 2024031500.
        currentDate * 100
      }
    }

    // ensure new version code is greater than the last version code
    val finalVersionCode = if (newVersionCode > lastVersionCode) newVersionCode else lastVersionCode + 1

    versionFile.writeText(finalVersionCode.toString())
    return finalVersionCode.toInt()
  }
}
