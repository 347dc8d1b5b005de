/*
 * Sends requests to the Backlog API with the JDK HTTP client and returns the answer parsed as
 * JSON. Every call passes through `request`, which adds the space URL, the `/api/v2` prefix and
 * the API key to the query. It then goes through `send`, which parses the body and turns any
 * status outside 2xx into a `BacklogApiError` carrying the API's error messages. The companion's
 * `Fields` readers give empty values instead of failing on missing keys.
 */
package com.nulabinc.backlog.migration.common.service

import java.net.URI
import java.net.URLEncoder.encode
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.time.Duration
import java.util.UUID

import com.nulabinc.backlog.migration.common.conf.BacklogApiConfiguration
import com.nulabinc.backlog.migration.common.utils.Logging
import javax.inject.Inject
import spray.json._

import scala.util.Try

/** The API answered with a status that is not a success. */
case class BacklogApiError(statusCode: Int, message: String)
    extends RuntimeException(s"Backlog API returned $statusCode: $message")

/**
 * Calls the Backlog API v2 of the configured space with the API key. Form values go as
 * `application/x-www-form-urlencoded`, repeated for an array (`categoryId[]`).
 */
class BacklogRestClient @Inject() (config: BacklogApiConfiguration) extends Logging {

  /**
   * One client serves every call. The 30-second limit covers connecting only; each request gets
   * five minutes in `request`.
   */
  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build()

  def get(path: String, params: Seq[(String, String)] = Seq.empty): JsValue =
    send(request(path, params).GET())

  def post(path: String, form: Seq[(String, String)]): JsValue =
    send(request(path).header("Content-Type", FormType).POST(BodyPublishers.ofString(query(form))))

  def patch(path: String, form: Seq[(String, String)]): JsValue =
    send(request(path).header("Content-Type", FormType).method("PATCH", BodyPublishers.ofString(query(form))))

  /** Uploads a file as a space attachment, to be attached to an issue or a comment by its id. */
  def upload(file: Path): JsValue = {
    // A fresh random boundary marks the one file part. The file's bytes follow the part head
    // unencoded, and the closing delimiter ends in two dashes.
    val boundary = UUID.randomUUID().toString
    val head =
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.getFileName}\"\r\n" +
        "Content-Type: application/octet-stream\r\n\r\n"
    // The whole file is read into memory and joined with the head and tail into a single byte
    // array before sending.
    val body = Seq(head.getBytes(UTF_8), Files.readAllBytes(file), s"\r\n--$boundary--\r\n".getBytes(UTF_8))
    send(
      request("/space/attachment")
        .header("Content-Type", s"multipart/form-data; boundary=$boundary")
        .POST(BodyPublishers.ofByteArray(body.reduce(_ ++ _)))
    )
  }

  private val FormType = "application/x-www-form-urlencoded"

  private def request(path: String, params: Seq[(String, String)] = Seq.empty): HttpRequest.Builder = {
    // Trailing slashes are removed, so a configured URL ending in "/" does not produce a double
    // slash before `/api/v2`.
    val base = config.url.replaceAll("/+$", "")
    // The API key is always the first query pair, even for POST and PATCH, whose form goes in the
    // body.
    HttpRequest
      .newBuilder(URI.create(s"$base/api/v2$path?${query(("apiKey" -> config.key) +: params)}"))
      .timeout(Duration.ofMinutes(5))
  }

  private def query(values: Seq[(String, String)]): String =
    // Keys and values are encoded separately and pairs keep their order, so repeated keys stay
    // separate. `Seq("a" -> "x y", "a" -> "z")` gives `a=x+y&a=z`.
    values.map { case (key, value) => s"${encode(key, UTF_8)}=${encode(value, UTF_8)}" }.mkString("&")

  private def send(builder: HttpRequest.Builder): JsValue = {
    val request  = builder.build()
    logger.debug(s"[Backlog] ${request.method()} ${request.uri().getPath}")
    val response = client.send(request, BodyHandlers.ofString(UTF_8))
    // A body that is not JSON, an empty one included, is kept as a JSON string so the error path
    // can still show it.
    val body     = Try(JsonParser(response.body())).getOrElse(JsString(response.body()))
    // Integer division picks the status class: 200 to 299 give 2, so any 2xx succeeds. A 404
    // becomes `BacklogApiError(404, ...)`.
    if (response.statusCode() / 100 == 2) body
    else throw BacklogApiError(response.statusCode(), BacklogRestClient.errorMessage(body))
  }
}

object BacklogRestClient {

  /** The messages of `{"errors": [{"message": ...}]}`, or the body itself. */
  private def errorMessage(body: JsValue): String =
    // An `errors` array gives each entry's message joined by ", ", with "" for an entry that has
    // none. Any other object is printed whole, and a text body is cut to 200 characters.
    body match {
      case JsObject(fields) =>
        fields.get("errors").collect { case JsArray(errors) => errors.map(_.str("message")).mkString(", ") }
          .getOrElse(body.compactPrint)
      case JsString(text) => text.take(200)
      case other          => other.compactPrint
    }

  /** Reads the fields of an answer. */
  implicit class Fields(private val value: JsValue) extends AnyVal {
    /**
     * An absent key and JSON null both give `None`. `asJsObject` throws when the value is not an
     * object.
     */
    def opt(key: String): Option[JsValue] = value.asJsObject.fields.get(key).filterNot(_ == JsNull)
    def str(key: String): String          = optStr(key).getOrElse("")
    def optStr(key: String): Option[String] = opt(key).collect { case JsString(text) => text }
    /**
     * A missing or non-numeric field reads as 0, and a fractional number is truncated, so 3.7
     * gives 3.
     */
    def long(key: String): Long           = opt(key).collect { case JsNumber(number) => number.toLong }.getOrElse(0L)
    /**
     * Only JSON `true` counts. An absent, null or non-boolean value is `false`.
     */
    def bool(key: String): Boolean        = opt(key).contains(JsTrue)
    /**
     * Anything that is not an array, an object included, reads as no items.
     */
    def array: Seq[JsValue]               = value match {
      case JsArray(values) => values
      case _               => Seq.empty
    }
  }
}
