/*
 * Pins the pure delay rules of RateLimitPolicy, in milliseconds, against a fixed clock. snap
 * builds a snapshot with one window of the given limit, the remaining count, and a reset the given
 * number of seconds from now.
 */
package com.nulabinc.backlog.jt2b.jooto.client

import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers

class RateLimitPolicyTest extends AnyFunSuite with Matchers {
  import RateLimitPolicy._

  private val now = 1700000000000L
  private def snap(limit: Long, remaining: Long, resetInSeconds: Long = 3600) =
    RateLimitSnapshot(Some(RateLimitWindow(limit, remaining, now / 1000 + resetInSeconds)), None)

  test("spacing is the per-minute share or the configured interval, less the time already passed") {
    // With no previous request there is no wait; a previous request at now waits the configured
    // 250; a negative interval counts as none.
    delayBeforeNext(RateLimitSnapshot.empty, 250, now, None) shouldBe 0
    delayBeforeNext(RateLimitSnapshot.empty, 250, now, Some(now)) shouldBe 250
    delayBeforeNext(RateLimitSnapshot.empty, -5, now, Some(now)) shouldBe 0
    // 660 ms is the spacing for a limit of 100; a larger configured 1000 wins; 500 ms already
    // passed leaves 160, and 5000 ms leaves 0.
    delayBeforeNext(snap(100, 50), 0, now, Some(now)) shouldBe 660
    delayBeforeNext(snap(100, 50), 1000, now, Some(now)) shouldBe 1000
    delayBeforeNext(snap(100, 50), 0, now, Some(now - 500)) shouldBe 160
    delayBeforeNext(snap(100, 50), 0, now, Some(now - 5000)) shouldBe 0
  }

  test("a low window waits for its reset, up to 90 s") {
    // With 10 of 100 left the wait runs until the reset plus 1 s, 21000 in all, while 11 left
    // gives none; 1 of 5 also waits, and a reset 600 s away is capped at 90000.
    delayBeforeNext(snap(100, 10, 20), 0, now, None) shouldBe 21000
    delayBeforeNext(snap(100, 11, 20), 0, now, None) shouldBe 0
    delayBeforeNext(snap(5, 1, 20), 0, now, None) shouldBe 21000
    delayBeforeNext(snap(100, 0, 600), 0, now, None) shouldBe 90000
  }

  test("after a 429 wait for the reset, or a full minute when it is unknown or past") {
    // A reset 5 s away gives 6000, that is the reset plus 1 s; a reset in the past, or no window
    // at all, gives 60000.
    delayAfterTooManyRequests(snap(100, 0, 5), now) shouldBe 6000
    delayAfterTooManyRequests(snap(100, 0, -10), now) shouldBe 60000
    delayAfterTooManyRequests(RateLimitSnapshot.empty, now) shouldBe 60000
  }

  test("transient backoff doubles from 1 s and stops at 30 s") {
    // The delay is 1000 × 2^n, so 1 gives 2000, 3 gives 8000 and 4 gives 16000; 5 would be 32000
    // and is capped at 30000, and negative values or 0 give 1000.
    Seq(-1, 0, 1, 3, 4, 5, 1000).map(delayAfterTransientFailure) shouldBe Seq(1000, 1000, 2000, 8000, 16000, 30000, 30000)
  }
}
