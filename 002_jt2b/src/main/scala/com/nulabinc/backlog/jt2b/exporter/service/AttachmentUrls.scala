package com.nulabinc.backlog.jt2b.exporter.service

import com.nulabinc.backlog.jt2b.jooto.client.{JootoApiError, JootoDecodeError}
import com.nulabinc.backlog.jt2b.jooto.domain.JootoAttachment

object AttachmentUrls {

  /**
   * Milliseconds: 10 * 60 * 1000 = 600000, ten minutes.
   */
  val MaxAge: Long = 10 * 60 * 1000
}

/**
 * The source of attachment download URLs, for the exporter.
 *
 * The listing of attachments is fetched once and held; a URL is then served from that listing with no call of its own. A
 * listing held for more than the given maximum age is fetched again before it is used.
 *
 * [[refreshUnlessNewerThan()]] re-reads the listing only while it is still at the generation the caller saw, so callers
 * racing on the same stale listing cause a single re-read.
 *
 * A listing that cannot be read is not fatal on its own. The URL carried by the attachment itself is served instead, and
 * only when there is nothing to fall back on is an error returned.
 */
private[service] final class AttachmentUrls(
  list:   () => Either[JootoApiError, Seq[JootoAttachment]],
  now:    () => Long = () => System.currentTimeMillis(),
  maxAge: Long = AttachmentUrls.MaxAge) {

  /**
   * None until the first successful read, so the first lookup always reads the listing.
   */
  private var fetchedAt: Option[Long]                  = None
  private var byId: Map[Long, JootoAttachment]         = Map.empty
  private var generation: Long                         = 0L

  /** The whole listing, freshly read, grouped by task id (0 for an attachment without a task). */
  def load(): Either[JootoApiError, Map[Long, Seq[JootoAttachment]]] = synchronized {
    refresh().map(_ => byId.values.toSeq.groupBy(_.taskId.getOrElse(0L)))
  }

  /** The generation of the listing currently held, for a caller that needs to ask whether it has moved on. */
  def listing: Long = synchronized(generation)

  /** The URL for the attachment, together with the generation of the listing it came from. */
  def freshUrlOf(attachment: JootoAttachment): Either[JootoApiError, (String, Long)] =
    // The URL and the generation are read under one lock, so the generation is that of the listing
    // the URL came from.
    synchronized(urlOf(attachment).map(url => (url, generation)))

  /** Whether the listing is still at the given generation; if so, asking again. */
  def refreshUnlessNewerThan(seen: Long): Either[JootoApiError, Unit] = synchronized {
    // A moved generation means another caller already re-read after this one looked, so reading
    // again would be redundant.
    if (generation != seen) Right(()) else refresh()
  }

  def urlOf(attachment: JootoAttachment): Either[JootoApiError, String] = synchronized {
    // A stale listing is re-read before the lookup; if that read fails, the old entries are not
    // consulted.
    val listed = if (stale) refresh().map(_ => byId.get(attachment.id)) else Right(byId.get(attachment.id))
    listed match {
      case Right(found) =>
        // The listing's URL wins; the attachment's own URL is used only when the listing lacks it.
        found
          .flatMap(_.url)
          .orElse(attachment.url)
          .toRight(JootoDecodeError(s"Jooto gave no download URL for attachment ${attachment.id}."))
      case Left(error) =>
        // With no fallback URL the listing's error is returned, not a decode error.
        attachment.url.toRight(error)
    }
  }

  def refresh(): Either[JootoApiError, Unit] = synchronized {
    // A failed read changes nothing, so a stale listing stays stale and is retried on the next
    // lookup.
    list().map { values =>
      fetchedAt = Some(now())
      // With duplicate ids, the later entry wins.
      byId = values.map(a => a.id -> a).toMap
      generation = generation + 1
      ()
    }
  }

  // No fetch yet at all, or one older than maxAge: it must be renewed before it is trusted again.
  private def stale: Boolean = fetchedAt.forall(at => now() - at > maxAge)
}
