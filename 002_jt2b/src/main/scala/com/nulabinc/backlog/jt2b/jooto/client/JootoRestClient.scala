package com.nulabinc.backlog.jt2b.jooto.client

import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.{InetSocketAddress, ProxySelector, URI, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, StandardCopyOption}
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

import com.nulabinc.backlog.jt2b.jooto.conf.JootoApiConfiguration
import com.nulabinc.backlog.jt2b.jooto.codec.JootoJsonProtocol
import com.nulabinc.backlog.jt2b.utils.DisableSSLCertificateCheckUtil
import com.nulabinc.backlog.migration.common.utils.Logging
import spray.json.{JsValue, JsonParser, JsonReader}

import scala.util.{Failure, Success, Try}

/** An error from a call to the Jooto API. */
sealed trait JootoApiError {
  def message: String
}

/** The request got no answer. */
case class JootoConnectionError(message: String) extends JootoApiError

/** The API answered with a status that is not a success. */
case class JootoResponseError(statusCode: Int, message: String) extends JootoApiError

/** The answer could not be read. */
case class JootoDecodeError(message: String) extends JootoApiError

/** The organization's monthly request quota is used up. */
case class JootoMonthlyLimitError(remaining: Long, resetAt: Option[Long]) extends JootoApiError {
  val message: String =
    "The organization's monthly Jooto API quota is exhausted. It resets at the start of the month. " +
      "Excluding comments, checklists or attachments reduces what a run needs."
}

object JootoMonthlyLimitError {
  def from(snapshot: RateLimitSnapshot): JootoMonthlyLimitError =
    JootoMonthlyLimitError(snapshot.monthlyRemaining.getOrElse(0L), snapshot.monthly.map(_.resetAt))
}

/** Still rate limited after every retry. */
case class JootoRateLimitError(message: String) extends JootoApiError

/**
  * Client for the Jooto REST API.
  *
  * API calls are GETs with the API key in a header, paged with page and per_page. The rate
  * limit headers of every response are recorded, and once the monthly quota is exhausted no
  * further API request is sent.
  *
  * API calls go through `send`, which spaces requests out and retries the transient failures.
  */
class JootoRestClient(config: JootoApiConfiguration) extends Logging {

  private val ApiKeyHeader   = "X-Jooto-Api-Key"
  private val TooManyRequests = 429

  // Time of the previous request, for spacing the calls out.
  @volatile private var lastRequestAt: Option[Long] = None
  private val pacing = new Object

  private val client: HttpClient = {
    val builder = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(30))
      .followRedirects(HttpClient.Redirect.NORMAL)
    if (config.disableSslVerify) DisableSSLCertificateCheckUtil.permissiveContext.foreach(builder.sslContext)
    proxySelector.foreach(builder.proxy)
    builder.build()
  }

  // Proxy from the https.proxyHost and https.proxyPort system properties, when both are set.
  private def proxySelector: Option[ProxySelector] =
    Option(System.getProperty("https.proxyHost")).filter(_.nonEmpty).flatMap { host =>
      Option(System.getProperty("https.proxyPort")).flatMap(_.trim.toIntOption).map { port =>
        ProxySelector.of(new InetSocketAddress(host, port))
      }
    }

  def get(path: String, params: Seq[(String, String)] = Seq.empty): Either[JootoApiError, JsValue] =
    send(path, params, HttpResponse.BodyHandlers.ofString(UTF_8)).flatMap { body =>
      Try(JsonParser(body)) match {
        case Success(json) => Right(json)
        case Failure(e)    => Left(JootoDecodeError(s"Could not parse the response of $path: ${e.getMessage}"))
      }
    }

  /** Fetches every page and pulls out the array stored under `key`. */
  def getAll[A: JsonReader](path: String, key: String, params: Seq[(String, String)] = Seq.empty): Either[JootoApiError, Seq[A]] = {
    @annotation.tailrec
    def loop(page: Int, acc: Vector[A]): Either[JootoApiError, Seq[A]] = {
      val paged = params ++ List("page" -> page.toString, "per_page" -> config.perPage.toString)
      get(path, paged).flatMap { json =>
        Try(JootoJsonProtocol.readPage[A](key)(json)).toEither.left.map { e =>
          JootoDecodeError(s"Could not read '$key' from $path: ${e.getMessage}")
        }
      } match {
        case Left(error) => Left(error)
        case Right(result) =>
          val items = acc ++ result.items
          // Stops on the last page or on an empty one.
          if (!result.hasNext || result.items.isEmpty) Right(items) else loop(page + 1, items)
      }
    }
    loop(1, Vector.empty)
  }

  /**
    * Pulls one file out of Jooto's storage and onto disk.
    *
    * The URL goes out without the API key. The file is written to a temporary sibling path
    * and moved over the target only once the body has arrived in full.
    */
  def download(url: String, target: Path): Either[JootoApiError, Unit] = {
    val part = Files.createTempFile(target.getParent, ".attachment-", ".part")

    @annotation.tailrec
    def attempt(remaining: Int): Either[JootoApiError, Unit] =
      fetch(url, part) match {
        case Left(error) if remaining > 0 && isRetryable(error) =>
          val wait = retryBackoff(remaining)
          logger.warn(s"Could not download ${withoutQuery(url)} (${error.message}). Retrying in ${wait / 1000}s.")
          Thread.sleep(wait)
          attempt(remaining - 1)
        case other => other
      }

    attempt(config.requestRetryCount) match {
      case Right(()) =>
        Try(Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)) match {
          case Success(_) => Right(())
          case Failure(e) => Left(JootoConnectionError(s"Could not write $target: ${e.getMessage}"))
        }
      case Left(error) =>
        Try(Files.deleteIfExists(part))
        Left(error)
    }
  }

  private def fetch(url: String, part: Path): Either[JootoApiError, Unit] = {
    Try {
      val request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofMinutes(5)).GET().build()
      // The query string is left out of the log.
      logger.debug(s"[Jooto] GET ${withoutQuery(url)}")
      client.send(request, HttpResponse.BodyHandlers.ofInputStream())
    } match {
      case Failure(e) =>
        Left(JootoConnectionError(s"Could not reach ${withoutQuery(url)}: ${e.getMessage}"))

      case Success(response) =>
        val in = response.body()
        try
          if (isSuccess(response.statusCode())) {
            Try(Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING)) match {
              case Success(_) => Right(())
              case Failure(e) => Left(JootoConnectionError(s"Download of ${withoutQuery(url)} broke off: ${e.getMessage}"))
            }
          } else {
            // An S3 error body is XML; its Message element is shown when there is one.
            val body = Try(new String(in.readNBytes(2000), UTF_8)).getOrElse("")
            val detail = S3Message.findFirstMatchIn(body).map(_.group(1)).getOrElse(body.take(200))
            Left(JootoResponseError(response.statusCode(), s"${withoutQuery(url)} answered ${response.statusCode()}. $detail".trim))
          }
        finally in.close()
    }
  }

  private def isRetryable(error: JootoApiError): Boolean = error match {
    case _: JootoConnectionError                                    => true
    case JootoResponseError(status, _) if isTransientServerError(status) => true
    case _                                                          => false
  }

  private def withoutQuery(url: String): String = url.takeWhile(_ != '?')

  private val S3Message = "<Message>(.*?)</Message>".r

  private def retryBackoff(remaining: Int): Long =
    RateLimitPolicy.delayAfterTransientFailure(config.requestRetryCount - remaining)

  private def isTransientServerError(statusCode: Int): Boolean =
    statusCode == 500 || statusCode == 502 || statusCode == 503 || statusCode == 504

  private val snapshotRef = new AtomicReference[RateLimitSnapshot](RateLimitSnapshot.empty)

  /** Last values read off the rate limit headers. */
  def rateLimitSnapshot: RateLimitSnapshot = snapshot

  private def snapshot: RateLimitSnapshot = snapshotRef.get()

  private def monthlyLimitError: JootoMonthlyLimitError = JootoMonthlyLimitError.from(snapshot)

  private def record(response: HttpResponse[_]): Unit = {
    def window(prefix: String, response: HttpResponse[_]): Option[RateLimitWindow] =
      for {
        limit     <- header(response, s"$prefix-limit")
        remaining <- header(response, s"$prefix-remaining")
        reset     <- header(response, s"$prefix-reset")
      } yield RateLimitWindow(limit, remaining, reset)

    val updated = RateLimitSnapshot(
      perMinute = window("x-ratelimit", response).orElse(snapshot.perMinute),
      monthly   = window("x-monthlyratelimit", response).orElse(snapshot.monthly)
    )
    snapshotRef.set(updated)
    updated.monthly.filter(_.runningLow).foreach { m =>
      logger.warn(s"Only ${m.remaining} of the organization's ${m.limit} monthly Jooto API requests are left.")
    }
  }

  private def header(response: HttpResponse[_], name: String): Option[Long] =
    Option(response.headers().firstValue(name).orElse(null)).flatMap(_.trim.toLongOption)

  private def send[A](path: String, params: Seq[(String, String)], handler: HttpResponse.BodyHandler[A]): Either[JootoApiError, A] = {

    @annotation.tailrec
    def attempt(remaining: Int): Either[JootoApiError, A] = {
      // On a quota that is already spent, sleeping would not help: the window is a month long.
      if (snapshot.monthlyExhausted) Left(monthlyLimitError)
      else {
        throttle()
        execute(path, params, handler) match {
          case Left(error) if remaining > 0 =>
            val wait = retryBackoff(remaining)
            logger.warn(s"Could not reach Jooto on $path (${error.message}). Retrying in ${wait / 1000}s.")
            Thread.sleep(wait)
            attempt(remaining - 1)

          case Left(error) => Left(error)

          case Right(response) =>
            record(response)
            response.statusCode() match {
              // The per-minute window has room again once it resets, so wait it out. The
              // monthly quota does not: retrying only spends another request on the same answer.
              case TooManyRequests if snapshot.monthlyExhausted =>
                Left(monthlyLimitError)

              case TooManyRequests if remaining > 0 =>
                val wait = RateLimitPolicy.delayAfterTooManyRequests(snapshot, System.currentTimeMillis())
                logger.warn(s"Jooto rate limit reached on $path. Waiting ${wait / 1000}s before retrying.")
                Thread.sleep(wait)
                attempt(remaining - 1)

              case TooManyRequests =>
                Left(JootoRateLimitError(
                  s"Still rate limited by Jooto on $path after ${config.requestRetryCount} retries. " +
                  "Raise jooto.interval in application.conf and run it again."
                ))

              case status if isTransientServerError(status) && remaining > 0 =>
                val wait = retryBackoff(remaining)
                logger.warn(s"Jooto returned $status for $path. Retrying in ${wait / 1000}s.")
                Thread.sleep(wait)
                attempt(remaining - 1)

              case status if !isSuccess(status) =>
                Left(JootoResponseError(status, describe(path, response)))

              case _ =>
                Right(response.body())
            }
        }
      }
    }

    attempt(config.requestRetryCount)
  }

  private def execute[A](path: String, params: Seq[(String, String)], handler: HttpResponse.BodyHandler[A]): Either[JootoApiError, HttpResponse[A]] = {
    lazy val request = HttpRequest.newBuilder()
      .uri(URI.create(buildUrl(path, params)))
      .timeout(Duration.ofMinutes(5))
      .header(ApiKeyHeader, config.apiKey)
      .header("Accept", "application/json")
      .GET()
      .build()

    logger.debug(s"[Jooto] GET ${buildUrl(path, params)}")

    Try(client.send(request, handler)) match {
      case Success(response) => Right(response)
      case Failure(e)        =>
        Left(JootoConnectionError(s"Could not reach the Jooto API ($path): ${e.getMessage}"))
    }
  }

  private def buildUrl(path: String, params: Seq[(String, String)]): String = {
    val query =
      if (params.isEmpty) ""
      else params.map { case (k, v) => s"${encode(k)}=${encode(v)}" }.mkString("?", "&", "")
    s"${config.baseUrl}$path$query"
  }

  private def encode(value: String): String = URLEncoder.encode(value, UTF_8)

  private def isSuccess(statusCode: Int): Boolean = statusCode >= 200 && statusCode < 300

  // Spaces requests out according to the configured interval and the last rate limit headers.
  private def throttle(): Unit = pacing.synchronized {
    val delay = RateLimitPolicy.delayBeforeNext(snapshot, config.interval, System.currentTimeMillis(), lastRequestAt)
    if (delay >= 5000) logger.info(s"Waiting ${delay / 1000}s for the Jooto rate limit window to reset.")
    if (delay > 0) Thread.sleep(delay)
    lastRequestAt = Some(System.currentTimeMillis())
  }

  // Builds the message for a failed response: the status code, the API's error message or
  // the start of the body, and a hint for the common statuses.
  private def describe(path: String, response: HttpResponse[_]): String = {
    val body = response.body() match {
      case text: String => Some(text)
      case _            => None
    }

    val detail = body
      .flatMap(text => Try(JsonParser(text)).toOption)
      .flatMap(JootoJsonProtocol.readErrorMessage)
      .orElse(body.map(_.take(200)))
      .getOrElse("")

    val hint = response.statusCode() match {
      case 401 | 403 => " Check that the API key is valid and that its organization can see this board."
      case 404       => " Check the board id."
      case _         => ""
    }

    s"Jooto API returned ${response.statusCode()} for $path. $detail$hint".trim
  }
}
