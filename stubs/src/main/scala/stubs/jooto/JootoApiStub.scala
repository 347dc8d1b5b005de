/*
 * Stand-in for the Jooto REST API (v1), for running the exporter where Jooto cannot be reached.
 *
 * It serves, from one JSON data file held in memory, what the exporter reads: the organization
 * and its users, and for each board its fields, members, lists, categories, tasks and attachment
 * listing, each task's comments and checklists, and each checklist's items. It also serves the
 * attachment files themselves under /files/{id}/{name}, the URL it puts into every attachment.
 *
 * Every /v1 call needs the X-Jooto-Api-Key header, is paged with page and per_page, and counts
 * against a per-minute and a monthly request limit, reported in the x-ratelimit-* and
 * x-monthlyratelimit-* headers (reset = epoch seconds); a spent window gives 429.
 *
 * Usage: JootoApiStub <port> <data.json> [perMinuteLimit] [monthlyLimit]
 */
package stubs.jooto

import java.net.{InetSocketAddress, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.time.{Instant, YearMonth, ZoneOffset}
import java.util.concurrent.{ExecutorService, Executors, ThreadFactory}

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import spray.json._

/** One running stand-in server. Its state is the data it was started with plus the request counts. */
final class JootoApiStub private (requestedPort: Int, data: JsObject, perMinuteLimit: Int, monthlyLimit: Int) {
  import JootoApiStub._

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0)
  private val executor: ExecutorService = Executors.newFixedThreadPool(16, daemonThreads)

  val port: Int   = server.getAddress.getPort
  val url: String = s"http://127.0.0.1:$port"

  // The data, indexed once. Board parts that have their own endpoints are left out of the board.
  private val apiKey        = str(data, "apiKey").getOrElse(sys.error("The data has no apiKey."))
  private val organization  = data.fields.get("organization").collect { case o: JsObject => o }.getOrElse(JsObject.empty)
  private val orgUsers      = objs(data, "users")
  private val boardsById    = objs(data, "boards").map(b => id(b) -> b).toMap
  private val attachments   = objs(data, "boards").flatMap(objs(_, "attachments"))
  private val attachmentsById = attachments.map(a => id(a) -> a).toMap
  private val tasksById     = boardsById.values.flatMap(objs(_, "tasks")).map(t => id(t) -> t).toMap
  private val checklistsById = tasksById.values.flatMap(objs(_, "checklists")).map(c => id(c) -> c).toMap
  private val BoardParts    = Set("users", "lists", "categories", "tasks", "attachments")

  // Request counts of the current minute and the current calendar month (UTC).
  private var minute     = -1L
  private var minuteUsed = 0
  private var month: YearMonth = YearMonth.of(1970, 1)
  private var monthUsed  = 0

  server.createContext("/", (exchange: HttpExchange) => handle(exchange))
  server.setExecutor(executor)
  server.start()

  def stop(): Unit = {
    server.stop(0)
    executor.shutdownNow()
  }

  private def handle(exchange: HttpExchange): Unit =
    try {
      val uri      = exchange.getRequestURI
      val segments = uri.getRawPath.split("/").toList.filter(_.nonEmpty).map(decodePath)
      if (exchange.getRequestMethod != "GET") sendJson(exchange, 405, Nil, errors("Only GET is served."))
      else segments match {
        case List("files", fileId, name) => download(exchange, fileId, name)
        case "v1" :: path                => api(exchange, path, parseQuery(uri.getRawQuery))
        case _                           => sendJson(exchange, 404, Nil, errors(s"Not found: ${uri.getPath}"))
      }
    } catch {
      case e: Exception =>
        try sendJson(exchange, 500, Nil, errors(s"Stand-in failure: $e"))
        catch { case _: Exception => () }
    } finally exchange.close()

  private def api(exchange: HttpExchange, path: List[String], query: Map[String, String]): Unit = {
    val key = Option(exchange.getRequestHeaders.getFirst("X-Jooto-Api-Key"))
    if (!key.contains(apiKey)) {
      val (_, headers) = takeRequest(count = false)
      sendJson(exchange, 401, headers, errors("The API key is missing or invalid."))
    } else {
      val (refusal, headers) = takeRequest(count = true)
      refusal match {
        case Some(message) => sendJson(exchange, 429, headers, errors(message))
        case None =>
          val (status, body) = route(path, query)
          sendJson(exchange, status, headers, body)
      }
    }
  }

  /**
   * Counts one request when both windows have room (and count is set). Gives the reason for a
   * refusal, if any, and the rate-limit headers as they stand afterwards.
   */
  private def takeRequest(count: Boolean): (Option[String], Seq[(String, String)]) = synchronized {
    val now       = Instant.now()
    val thisMinute = now.getEpochSecond / 60
    val thisMonth = YearMonth.from(now.atZone(ZoneOffset.UTC))
    if (thisMinute != minute) { minute = thisMinute; minuteUsed = 0 }
    if (thisMonth != month) { month = thisMonth; monthUsed = 0 }
    val refusal =
      if (monthUsed >= monthlyLimit) Some("The monthly API request limit of the organization is reached.")
      else if (minuteUsed >= perMinuteLimit) Some("Too many requests. Wait for the rate limit to reset.")
      else None
    if (refusal.isEmpty && count) { minuteUsed += 1; monthUsed += 1 }
    val monthReset = month.plusMonths(1).atDay(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond
    val headers = Seq(
      "x-ratelimit-limit"            -> perMinuteLimit.toLong,
      "x-ratelimit-remaining"        -> math.max(0, perMinuteLimit - minuteUsed).toLong,
      "x-ratelimit-reset"            -> (minute + 1) * 60,
      "x-monthlyratelimit-limit"     -> monthlyLimit.toLong,
      "x-monthlyratelimit-remaining" -> math.max(0, monthlyLimit - monthUsed).toLong,
      "x-monthlyratelimit-reset"     -> monthReset
    ).map { case (name, value) => name -> value.toString }
    (refusal, headers)
  }

  private def route(path: List[String], query: Map[String, String]): (Int, JsValue) = path match {
    case List("organization") => 200 -> JsObject("organization" -> organization)
    case List("users")        => page("users", orgUsers, query)

    case "boards" :: boardId :: rest =>
      lookup(boardsById, boardId) match {
        case None => notFound(s"Board $boardId was not found.")
        case Some(board) =>
          rest match {
            case Nil                  => 200 -> JsObject("board" -> JsObject(board.fields -- BoardParts))
            case List("users")        => page("users", objs(board, "users"), query)
            case List("lists")        => page("lists", objs(board, "lists"), query, byOrder = true)
            case List("categories")   => page("categories", objs(board, "categories"), query)
            case List("tasks")        => page("tasks", tasksOf(board, query.get("archived")), query)
            case List("attachments")  => page("attachments", objs(board, "attachments").map(published), query)
            case _                    => notFound(s"Not found: /v1/boards/$boardId/${rest.mkString("/")}")
          }
      }

    case List("tasks", taskId, "comments") =>
      lookup(tasksById, taskId) match {
        case None       => notFound(s"Task $taskId was not found.")
        case Some(task) => page("comments", objs(task, "comments").map(withAttachments), query)
      }

    case List("tasks", taskId, "checklists") =>
      lookup(tasksById, taskId) match {
        case None       => notFound(s"Task $taskId was not found.")
        case Some(task) => page("checklists", objs(task, "checklists").map(c => JsObject(c.fields - "items")), query)
      }

    case List("checklists", checklistId, "items") =>
      lookup(checklistsById, checklistId) match {
        case None            => notFound(s"Checklist $checklistId was not found.")
        case Some(checklist) => page("items", objs(checklist, "items"), query)
      }

    case _ => notFound(s"Not found: /v1/${path.mkString("/")}")
  }

  /** The board's tasks without their comments and checklists; archived=false (or true) filters on the task's own flag. */
  private def tasksOf(board: JsObject, archived: Option[String]): Vector[JsObject] = {
    val tasks = objs(board, "tasks")
    val kept = archived.flatMap(_.toBooleanOption) match {
      case Some(wanted) => tasks.filter(t => bool(t, "archived") == wanted)
      case None         => tasks
    }
    kept.map(t => JsObject(t.fields -- Set("comments", "checklists")))
  }

  /** A comment with the attachments whose comment_id is its id. */
  private def withAttachments(comment: JsObject): JsObject = {
    val own = attachments.filter(a => long(a, "comment_id").contains(id(comment))).map(published)
    JsObject(comment.fields + ("attachments" -> JsArray(own)))
  }

  /** An attachment as the API gives it: with its download URL and without the file's content. */
  private def published(attachment: JsObject): JsObject = {
    val name = encodePath(fileName(attachment))
    JsObject(attachment.fields - "content" + ("url" -> JsString(s"$url/files/${id(attachment)}/$name")))
  }

  private def download(exchange: HttpExchange, fileId: String, name: String): Unit =
    lookup(attachmentsById, fileId).filter(fileName(_) == name) match {
      case Some(attachment) =>
        val bytes = str(attachment, "content").getOrElse("").getBytes(UTF_8)
        val contentType = str(attachment, "content_type").getOrElse("application/octet-stream")
        send(exchange, 200, Seq("Content-Type" -> contentType), bytes)
      case None =>
        // Answered the way a storage service does, with an XML error body.
        val body = s"<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>" +
          s"<Message>The specified key does not exist.</Message></Error>"
        send(exchange, 404, Seq("Content-Type" -> "application/xml"), body.getBytes(UTF_8))
    }

  private def sendJson(exchange: HttpExchange, status: Int, headers: Seq[(String, String)], body: JsValue): Unit =
    send(exchange, status, headers :+ ("Content-Type" -> "application/json; charset=utf-8"), body.compactPrint.getBytes(UTF_8))

  private def send(exchange: HttpExchange, status: Int, headers: Seq[(String, String)], bytes: Array[Byte]): Unit = {
    headers.foreach { case (name, value) => exchange.getResponseHeaders.set(name, value) }
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length.toLong)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
  }
}

object JootoApiStub {

  def main(args: Array[String]): Unit = {
    if (args.length < 2 || args.length > 4) {
      System.err.println("Usage: JootoApiStub <port> <data.json> [perMinuteLimit] [monthlyLimit]")
      sys.exit(2)
    }
    val stub = start(
      port           = args(0).toInt,
      data           = load(args(1)),
      perMinuteLimit = args.lift(2).fold(300)(_.toInt),
      monthlyLimit   = args.lift(3).fold(10000)(_.toInt)
    )
    println(s"Jooto API stand-in listening on ${stub.url}")
    Console.flush()
    // The server's dispatcher thread keeps the JVM running.
  }

  /** Starts a server on 127.0.0.1; port 0 picks a free port. */
  def start(port: Int, data: JsObject, perMinuteLimit: Int = 300, monthlyLimit: Int = 10000): JootoApiStub =
    new JootoApiStub(port, data, perMinuteLimit, monthlyLimit)

  def load(path: String): JsObject =
    JsonParser(new String(Files.readAllBytes(Paths.get(path)), UTF_8)) match {
      case o: JsObject => o
      case _           => sys.error(s"$path does not hold a JSON object.")
    }

  private val daemonThreads: ThreadFactory = (runnable: Runnable) => {
    val thread = new Thread(runnable, "jooto-stub")
    thread.setDaemon(true)
    thread
  }

  /** A page of values: sorted when order is asc or desc (by id, or by order then id for lists). */
  private def page(key: String, all: Vector[JsObject], query: Map[String, String], byOrder: Boolean = false): (Int, JsValue) = {
    def ascending = all.sortBy(o => (if (byOrder) long(o, "order").getOrElse(Long.MaxValue) else 0L, id(o)))
    val sorted = query.get("order") match {
      case Some("asc")  => ascending
      case Some("desc") => ascending.reverse
      case _            => all
    }
    val perPage    = query.get("per_page").flatMap(_.toIntOption).fold(20)(n => math.min(math.max(n, 1), 100))
    val number     = query.get("page").flatMap(_.toIntOption).fold(1)(math.max(_, 1))
    val from       = math.min((number - 1).toLong * perPage, Int.MaxValue.toLong).toInt
    val totalPages = math.max(1, (sorted.size + perPage - 1) / perPage)
    200 -> JsObject(
      key           -> JsArray(sorted.slice(from, from + perPage)),
      "page"        -> JsNumber(number),
      "per_page"    -> JsNumber(perPage),
      "total"       -> JsNumber(sorted.size),
      "total_pages" -> JsNumber(totalPages)
    )
  }

  private def notFound(message: String): (Int, JsValue) = 404 -> JsObject("message" -> JsString(message))

  private def errors(message: String): JsValue =
    JsObject("errors" -> JsArray(JsObject("message" -> JsString(message))))

  private def objs(o: JsObject, key: String): Vector[JsObject] = o.fields.get(key) match {
    case Some(JsArray(values)) => values.collect { case v: JsObject => v }
    case _                     => Vector.empty
  }

  private def str(o: JsObject, key: String): Option[String] = o.fields.get(key).collect { case JsString(s) => s }

  private def long(o: JsObject, key: String): Option[Long] = o.fields.get(key).collect { case JsNumber(n) => n.toLong }

  private def bool(o: JsObject, key: String): Boolean = o.fields.get(key).contains(JsTrue)

  private def id(o: JsObject): Long = long(o, "id").getOrElse(sys.error(s"No numeric id in ${o.compactPrint}"))

  private def fileName(attachment: JsObject): String =
    str(attachment, "name").filter(_.nonEmpty).getOrElse(s"attachment-${id(attachment)}")

  private def lookup[A](values: Map[Long, A], rawId: String): Option[A] = rawId.toLongOption.flatMap(values.get)

  private def encodePath(segment: String): String = URLEncoder.encode(segment, UTF_8).replace("+", "%20")

  // In a path a plus sign is itself, not a space.
  private def decodePath(segment: String): String = URLDecoder.decode(segment.replace("+", "%2B"), UTF_8)

  private def parseQuery(raw: String): Map[String, String] =
    Option(raw).toList.flatMap(_.split("&")).filter(_.nonEmpty).map { pair =>
      val (k, v) = pair.span(_ != '=')
      URLDecoder.decode(k, UTF_8) -> URLDecoder.decode(v.drop(1), UTF_8)
    }.toMap
}
