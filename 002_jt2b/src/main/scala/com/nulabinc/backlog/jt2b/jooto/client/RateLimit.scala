package com.nulabinc.backlog.jt2b.jooto.client

/**
 * A single rate-limit window: `limit` is the window size, `remaining` what is left
 * in the current window, and `resetAt` the epoch second when the window rolls over.
 */
case class RateLimitWindow(limit: Long, remaining: Long, resetAt: Long) {

  /** True when the budget is fully spent and we must stop calling until reset. */
  def exhausted: Boolean = limit > 0 && remaining <= 0

  /**
   * True when at most ~20% of the budget remains. We proactively slow down
   * before a 429 rather than wait to receive one.
   */
  def runningLow: Boolean = limit > 0 && remaining <= limit / 5
}

/**
 * The monthly plan cap plus the live per-minute budget, both observed from one
 * response. Either side may be unknown until Jooto has answered a request.
 */
case class RateLimitSnapshot(perMinute: Option[RateLimitWindow], monthly: Option[RateLimitWindow]) {

  def monthlyExhausted: Boolean = monthly.exists(_.exhausted)

  def monthlyRemaining: Option[Long] = monthly.map(_.remaining)

  /** One-line summary for console output, e.g. `98/100 requests left this minute, 95/600 left this month`. */
  def describe: String = {
    val minute = perMinute.map(w => s"${w.remaining}/${w.limit} requests left this minute").getOrElse("per-minute budget unknown")
    // The monthly part is left out when it is unknown or its limit is 0.
    val month = monthly.filter(_.limit > 0).map(w => s", ${w.remaining}/${w.limit} left this month").getOrElse("")
    s"$minute$month"
  }
}

object RateLimitSnapshot {
  val empty: RateLimitSnapshot = RateLimitSnapshot(None, None)
}

object RateLimitPolicy {

  private val WindowMillis: Long              = 60 * 1000L
  private val SafetyFactor: Double            = 1.1
  private val LowWaterMark: Double            = 0.1
  private val MaxWaitMillis: Long             = 90 * 1000L
  private val TransientBackoffBaseMillis: Long = 1000L
  private val TransientBackoffMaxMillis: Long  = 30 * 1000L

  /**
   * Delay to apply before the next request.
   *
   * The spacing target is derived from the per-minute window (`limit` requests per
   * minute), giving roughly `minute / limit` plus a [[SafetyFactor]] margin, clamped to
   * be at least the configured interval. `lastRequestAt` anchors the spacing so it
   * accounts for the time already passed since the previous call.
   *
   * When the per-minute budget is running low, waits until the window resets instead.
   * The result is never negative.
   */
  def delayBeforeNext(snapshot: RateLimitSnapshot, configuredIntervalMillis: Long, nowMillis: Long, lastRequestAt: Option[Long]): Long = {
    // A negative configured interval counts as 0.
    val floor = math.max(0L, configuredIntervalMillis)
    val spacing = snapshot.perMinute.map(w => math.max(spacingFor(w.limit), floor)).getOrElse(floor)
    // This is the part of the spacing not yet elapsed since the last request. It is 0 when there
    // is no previous request.
    val sinceLast = lastRequestAt.map(at => math.max(0L, at + spacing - nowMillis)).getOrElse(0L)
    snapshot.perMinute match {
      case Some(window) if isLow(window) => math.max(millisUntil(window.resetAt, nowMillis), sinceLast)
      case _                             => sinceLast
    }
  }

  /** Wait after receiving a 429: until the window resets, or a full minute when unknown. */
  def delayAfterTooManyRequests(snapshot: RateLimitSnapshot, nowMillis: Long): Long = {
    // A reset already past yields 0, which falls back to a full minute.
    snapshot.perMinute
      .map(window => millisUntil(window.resetAt, nowMillis))
      .filter(_ > 0)
      .getOrElse(WindowMillis)
  }

  /**
   * Backoff after a transient failure, for the n-th consecutive retry (0-based).
   * Doubles per attempt, capped, so we ride out a blip without hammering the API.
   */
  def delayAfterTransientFailure(retryNumber: Int): Long = {
    // A negative retry count counts as 0. The exponent stops at 30, so the shift stays well inside
    // Long. Retry 3 gives 8_000 ms; retry 5 would give 32_000 but is capped at 30_000.
    val exponent = math.min(math.max(0, retryNumber), 30)
    math.min(TransientBackoffBaseMillis * (1L << exponent), TransientBackoffMaxMillis)
  }

  /** Per-request spacing that fills the whole window: `ceil(minute / limit * safetyFactor)`. */
  private def spacingFor(limit: Long): Long = {
    // Limit 100 gives ceil(600 × 1.1) = 660 ms.
    if (limit <= 0) 0L
    else math.ceil(WindowMillis.toDouble / limit.toDouble * SafetyFactor).toLong
  }

  private def isLow(window: RateLimitWindow): Boolean =
    // This uses a 10% threshold, never below 1. Limit 100 means remaining ≤ 10; limit 5 means
    // remaining ≤ 1.
    window.limit > 0 && window.remaining <= math.max(1L, (window.limit * LowWaterMark).toLong)

  private def millisUntil(epochSeconds: Long, nowMillis: Long): Long = {
    // resetAt is in whole seconds, so one extra second is added to avoid firing before the window
    // has really rolled over. For example, resetAt 100 and now 99_500 gives 1_500 ms. The result
    // is clamped to 0..90 s.
    val wait = (epochSeconds * 1000L) - nowMillis + 1000L
    math.min(math.max(wait, 0L), MaxWaitMillis)
  }

}
