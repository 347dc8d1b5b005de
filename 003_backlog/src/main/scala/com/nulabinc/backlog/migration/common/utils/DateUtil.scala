/*
 * Formats dates as ISO-8601 in UTC through one shared immutable formatter, which any thread may
 * use.
 */
package com.nulabinc.backlog.migration.common.utils

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

object DateUtil {

  private val IsoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneOffset.UTC)

  /** ISO-8601 in UTC, to the second: `2024-03-01T00:00:00Z`. */
  def isoFormat(date: Date): String = IsoFormat.format(date.toInstant)
}
