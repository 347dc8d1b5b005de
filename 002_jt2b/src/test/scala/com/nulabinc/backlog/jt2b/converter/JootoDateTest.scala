/*
 * Pins down how JootoDate reads Jooto's time formats: parse turns a value into a Date, dateFormat
 * gives a yyyy-MM-dd day, and latest picks the newest of several values. Expectations for values
 * without an offset are built in the system default zone, so the tests hold in any zone.
 */
package com.nulabinc.backlog.jt2b.converter

import java.time.{Instant, LocalDate, LocalDateTime, ZoneId}
import java.util.Date

import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers

class JootoDateTest extends AnyFunSuite with Matchers {

  private def local(t: LocalDateTime) = Some(Date.from(t.atZone(ZoneId.systemDefault).toInstant))

  test("parse takes an offset as given, local and date-only values in the system zone, and refuses the rest") {
    // 23:30 at -05:00 is 04:30 UTC on the next day.
    JootoDate.parse("2024-01-31T23:30:00-05:00") shouldBe Some(Date.from(Instant.parse("2024-02-01T04:30:00Z")))
    JootoDate.parse(" 2024-01-31T10:00:00 ") shouldBe local(LocalDateTime.of(2024, 1, 31, 10, 0))
    JootoDate.parse("2024-01-31 10:00:05") shouldBe local(LocalDateTime.of(2024, 1, 31, 10, 0, 5))
    JootoDate.parse("2024-01-31") shouldBe local(LocalDate.of(2024, 1, 31).atStartOfDay)
    // A value missing its seconds and one with month 13 are both refused rather than repaired.
    all(Seq("soon", "", "2024-01-31 10:00", "2024-13-01").map(JootoDate.parse)) shouldBe None
  }

  test("dateFormat reads the date at the value's own offset") {
    // The day is taken at the value's own offset, not in UTC: 01:00 at +09:00 stays on Feb 1.
    Seq("2024-01-31T23:30:00-05:00", "2024-02-01T01:00:00+09:00", "2024-03-05 23:59:59", "2024-03-05", "junk")
      .map(v => JootoDate.dateFormat(Some(v))) shouldBe
      Seq(Some("2024-01-31"), Some("2024-02-01"), Some("2024-03-05"), Some("2024-03-05"), None)
  }

  test("latest is the newest readable value, or none") {
    // Midnight on Jun 1 at +09:00 is May 31 15:00 UTC and still the newest; None and junk are
    // skipped.
    JootoDate.latest(Seq(Some("2024-01-01T00:00:00Z"), None, Some("junk"), Some("2024-06-01T00:00:00+09:00"),
      Some("2024-03-01T00:00:00Z"))) shouldBe Some(Date.from(Instant.parse("2024-05-31T15:00:00Z")))
    JootoDate.latest(Seq(None, Some("junk"))) shouldBe None
  }
}
