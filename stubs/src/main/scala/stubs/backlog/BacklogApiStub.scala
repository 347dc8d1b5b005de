// Stand-in for the Backlog API v2: a small working server, for running and testing the Jooto importer
// on a machine that cannot reach Backlog. State lives in memory, built from a seed JSON file
// (stubs/backlog-seed.json: apiKey, space, users, priorities, default statuses). It serves:
//   GET  /api/v2/space, /api/v2/users, /api/v2/priorities
//   POST /api/v2/projects, GET /api/v2/projects/{idOrKey}
//   GET/POST /api/v2/projects/{idOrKey}/users | issueTypes | categories | statuses
//   POST/GET /api/v2/issues, GET/PATCH /api/v2/issues/{idOrKey}
//   GET/POST /api/v2/issues/{idOrKey}/comments, GET .../attachments and .../attachments/{id} (the bytes)
//   POST /api/v2/space/attachment (multipart/form-data, part "file")
//   GET  /api/v2/importer/jooto (importer notice, no apiKey; recorded), GET /api/v2/importer/notices
// Every other /api/v2 path needs ?apiKey=<seed apiKey>. Request bodies are form-urlencoded; answers are JSON.
// Run: BacklogApiStub <port> <seed.json>; in a JVM: BacklogApiStub.start(port, BacklogApiStub.load(path)).
package stubs.backlog

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import java.net.{InetSocketAddress, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.nio.file.{Files, Paths}
import java.time.{Instant, LocalDate}
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.util.Try
import spray.json._

final class BacklogApiStub private (seed: JsObject, requestedPort: Int) {
  import BacklogApiStub._

  // ---- seed ----
  private val apiKey = seed.fields.get("apiKey") match {
    case Some(JsString(k)) if k.nonEmpty => k
    case _ => throw new IllegalArgumentException("seed: apiKey (a string) is required")
  }
  private def seedList(name: String): Vector[JsObject] = seed.fields.get(name) match {
    case Some(JsArray(items)) if items.nonEmpty => items.map(_.asJsObject)
    case _ => throw new IllegalArgumentException(s"seed: $name (a non-empty array) is required")
  }
  private val space = seed.fields.getOrElse("space", throw new IllegalArgumentException("seed: space is required"))
  private val users = seedList("users")
  private val priorities = seedList("priorities")
  private val defaultStatuses = seedList("statuses")
  private val owner = users.find(idOf(_) == 1).getOrElse(users.head) // the apiKey's owner
  private val lastDefaultOrder = defaultStatuses.map(num(_, "displayOrder")).max

  // ---- state (guarded by this.synchronized) ----
  private class Project(val id: Long, val key: String, val json: JsObject) {
    val members = ArrayBuffer(idOf(owner))
    val issueTypes, categories = ArrayBuffer.empty[JsObject]
    val statuses = ArrayBuffer.from(defaultStatuses.map(s => JsObject(s.fields + ("projectId" -> JsNumber(id)))))
    var issueCount = 0
  }
  private final case class Att(id: Long, name: String, bytes: Array[Byte]) {
    def json: JsObject = JsObject("id" -> JsNumber(id), "name" -> JsString(name), "size" -> JsNumber(bytes.length))
  }
  private class Issue(val id: Long, val project: Project, val key: String) {
    var json: JsObject = JsObject.empty
    val atts = ArrayBuffer.empty[Att]
    val comments = ArrayBuffer.empty[JsObject]
    def set(kv: (String, JsValue)*): Unit = json = JsObject(json.fields ++ kv)
  }
  private val projects = ArrayBuffer.empty[Project]
  private val issues = ArrayBuffer.empty[Issue]
  private val pending = mutable.Map.empty[Long, Att] // uploaded, not yet used by an issue or comment
  private val noticeLog = ArrayBuffer.empty[String]
  private var lastId = 100L // projects, issue types, categories, issues, comments, attachments
  private var lastStatusId = 10000L
  private def nextId(): Long = { lastId += 1; lastId }

  // ---- server ----
  private val pool = Executors.newFixedThreadPool(8, (r: Runnable) => {
    val t = new Thread(r, "backlog-stand-in"); t.setDaemon(true); t
  })
  /**
   * Serves plain HTTP on the loopback address only, where Backlog itself is reached over HTTPS.
   */
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0)
  server.setExecutor(pool)
  server.createContext("/", (ex: HttpExchange) => handle(ex))
  server.start()

  val port: Int = server.getAddress.getPort
  val url: String = s"http://127.0.0.1:$port"
  def stop(): Unit = { server.stop(0); pool.shutdownNow(); () }
  /** Query strings of the importer notices received, oldest first. */
  def notices: Seq[String] = synchronized(noticeLog.toList)

  private final case class Req(method: String, path: List[String], query: Params, body: Array[Byte], contentType: String) {
    lazy val form = new Params(parseForm(new String(body, UTF_8)))
  }

  private def handle(ex: HttpExchange): Unit = {
    val reply = try {
      val uri = ex.getRequestURI
      val rawQuery = Option(uri.getRawQuery).getOrElse("")
      val body = ex.getRequestBody.readAllBytes()
      if (!uri.getRawPath.startsWith("/api/v2/")) throw notFound("No such API.")
      val path = uri.getRawPath.stripPrefix("/api/v2/").split('/').filter(_.nonEmpty).map(decode).toList
      val method = ex.getRequestMethod.toUpperCase
      if (method == "GET" && path == List("importer", "jooto")) {
        synchronized(noticeLog += rawQuery)
        json(JsObject.empty)
      } else {
        val query = new Params(parseForm(rawQuery))
        if (!query.get("apiKey").contains(apiKey)) throw new ApiError(401, 11, "Authentication failure.")
        val contentType = Option(ex.getRequestHeaders.getFirst("Content-Type")).getOrElse("")
        synchronized(route(Req(method, path, query, body, contentType)))
      }
    } catch {
      case e: ApiError => errorReply(e.status, e.code, e.getMessage)
      case e: Exception => errorReply(500, 1, s"Internal error: $e")
    }
    try {
      ex.getResponseHeaders.set("Content-Type", reply.contentType)
      reply.disposition.foreach(ex.getResponseHeaders.set("Content-Disposition", _))
      ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty) -1 else reply.body.length.toLong)
      if (reply.body.nonEmpty) ex.getResponseBody.write(reply.body)
    } finally ex.close()
  }

  private def route(r: Req): Reply = (r.method, r.path) match {
    case ("GET", List("space")) => json(space)
    case ("GET", List("users")) => json(JsArray(users))
    case ("GET", List("priorities")) => json(JsArray(priorities))
    case ("POST", List("projects")) => json(addProject(r.form), 201)
    case ("GET", List("projects", p)) => json(project(p).json)
    case (m, "projects" :: p :: rest) => projectRoute(m, project(p), rest, r)
    case ("POST", List("issues")) => json(addIssue(r.form), 201)
    case ("GET", List("issues")) => json(listIssues(r.query))
    case (m, "issues" :: i :: rest) => issueRoute(m, issue(i), rest, r)
    case ("POST", List("space", "attachment")) =>
      if (!r.contentType.toLowerCase.startsWith("multipart/form-data")) throw bad("multipart/form-data is expected.")
      val (name, bytes) = multipartFile(r.contentType, r.body)
      val att = Att(nextId(), name, bytes)
      pending(att.id) = att
      json(att.json, 201)
    case ("GET", List("importer", "notices")) => json(JsArray(noticeLog.map(JsString(_)).toVector))
    case _ => throw notFound("No such API.")
  }

  // ---- projects ----
  private def project(idOrKey: String): Project =
    projects.find(p => p.id.toString == idOrKey || p.key == idOrKey).getOrElse(throw notFound(s"No such project: $idOrKey."))

  private def addProject(f: Params): JsObject = {
    val name = f.need("name")
    val key = f.need("key")
    if (!key.matches("[A-Z][A-Z0-9_]{0,24}"))
      throw bad(s"key must be 1-25 upper-case letters, digits or underscores, starting with a letter, not '$key'.")
    if (projects.exists(_.key == key)) throw new ApiError(409, 7, s"Project key $key is already used.")
    val rule = f.get("textFormattingRule").filter(_.nonEmpty).getOrElse("markdown")
    if (rule != "markdown" && rule != "backlog") throw bad(s"textFormattingRule must be markdown or backlog, not '$rule'.")
    val id = nextId()
    val json = JsObject(
      "id" -> JsNumber(id), "projectKey" -> JsString(key), "name" -> JsString(name),
      "chartEnabled" -> JsBoolean(f.bool("chartEnabled").getOrElse(false)),
      "subtaskingEnabled" -> JsBoolean(f.bool("subtaskingEnabled").getOrElse(false)),
      "projectLeaderCanEditProjectLeader" -> JsBoolean(f.bool("projectLeaderCanEditProjectLeader").getOrElse(false)),
      "textFormattingRule" -> JsString(rule), "archived" -> JsBoolean(false), "displayOrder" -> JsNumber(projects.size))
    projects += new Project(id, key, json)
    json
  }

  private def projectRoute(m: String, p: Project, rest: List[String], r: Req): Reply = (m, rest) match {
    case ("GET", List("users")) => json(JsArray(p.members.map(user).toVector))
    case ("POST", List("users")) =>
      val uid = r.form.needLong("userId")
      val u = users.find(idOf(_) == uid).getOrElse(throw bad(s"No such user: $uid."))
      if (!p.members.contains(uid)) p.members += uid
      json(u)
    case ("GET", List("issueTypes")) => json(JsArray(p.issueTypes.toVector))
    case ("POST", List("issueTypes")) =>
      val name = uniqueName(p.issueTypes, r.form.need("name"), "issue type")
      val t = JsObject("id" -> JsNumber(nextId()), "projectId" -> JsNumber(p.id), "name" -> JsString(name),
        "color" -> JsString(color(r.form)), "displayOrder" -> JsNumber(p.issueTypes.size))
      p.issueTypes += t
      json(t, 201)
    case ("GET", List("categories")) => json(JsArray(p.categories.toVector))
    case ("POST", List("categories")) =>
      val name = uniqueName(p.categories, r.form.need("name"), "category")
      val c = JsObject("id" -> JsNumber(nextId()), "name" -> JsString(name), "displayOrder" -> JsNumber(p.categories.size))
      p.categories += c
      json(c, 201)
    case ("GET", List("statuses")) => json(JsArray(statusesOf(p).toVector))
    case ("POST", List("statuses")) =>
      val name = uniqueName(p.statuses, r.form.need("name"), "status")
      val c = color(r.form)
      val order = p.statuses.map(num(_, "displayOrder")).filter(_ < lastDefaultOrder).max + 1
      lastStatusId += 1
      val s = JsObject("id" -> JsNumber(lastStatusId), "projectId" -> JsNumber(p.id), "name" -> JsString(name),
        "color" -> JsString(c), "displayOrder" -> JsNumber(order))
      p.statuses += s
      json(s, 201)
    case _ => throw notFound("No such API.")
  }

  private def user(uid: Long): JsObject = users.find(idOf(_) == uid).get
  private def member(p: Project, uid: Long): JsObject =
    if (p.members.contains(uid)) user(uid) else throw bad(s"User $uid is not a member of project ${p.key}.")
  private def statusesOf(p: Project) = p.statuses.sortBy(num(_, "displayOrder"))
  private def uniqueName(existing: Iterable[JsObject], name: String, what: String): String =
    if (existing.exists(_.fields("name") == JsString(name))) throw bad(s"The $what '$name' already exists.") else name

  // ---- issues ----
  private def issue(idOrKey: String): Issue =
    issues.find(i => i.id.toString == idOrKey || i.key == idOrKey).getOrElse(throw notFound(s"No such issue: $idOrKey."))

  /** Checks every attachmentId[] first, then takes them all: call it after all other validation. */
  private def takeAttachments(f: Params): Seq[Att] = {
    val ids = f.all("attachmentId").map(toLong("attachmentId", _)).distinct
    ids.foreach(a => if (!pending.contains(a)) throw bad(s"No such attachment (unknown or already used): $a."))
    ids.map(pending.remove(_).get)
  }

  private def addIssue(f: Params): JsObject = {
    val pid = f.needLong("projectId")
    val p = projects.find(_.id == pid).getOrElse(throw bad(s"No such project: $pid."))
    val summary = f.need("summary")
    val typeId = f.needLong("issueTypeId")
    val issueType = p.issueTypes.find(idOf(_) == typeId).getOrElse(throw bad(s"No such issue type in ${p.key}: $typeId."))
    val priorityId = f.needLong("priorityId")
    val priority = priorities.find(idOf(_) == priorityId).getOrElse(throw bad(s"No such priority: $priorityId."))
    val categories = f.all("categoryId").map(toLong("categoryId", _)).distinct.map(c =>
      p.categories.find(idOf(_) == c).getOrElse(throw bad(s"No such category in ${p.key}: $c.")))
    val (start, due) = (f.date("startDate"), f.date("dueDate"))
    if (start.exists(s => due.exists(s.isAfter))) throw bad("startDate must not be after dueDate.")
    val (estimated, actual) = (f.hours("estimatedHours"), f.hours("actualHours"))
    val assignee = f.long("assigneeId").map(member(p, _))
    val parent = f.long("parentIssueId").map { id =>
      val i = issues.find(i => i.id == id && i.project == p).getOrElse(throw bad(s"No such parent issue in ${p.key}: $id."))
      if (p.json.fields("subtaskingEnabled") != JsBoolean(true)) throw bad(s"Subtasking is not enabled in ${p.key}.")
      if (i.json.fields("parentIssueId") != JsNull) throw bad(s"${i.key} is a child issue and cannot be a parent.")
      i.id
    }
    val atts = takeAttachments(f)
    p.issueCount += 1
    val i = new Issue(nextId(), p, s"${p.key}-${p.issueCount}")
    i.atts ++= atts
    val at = JsString(now())
    def opt[A](o: Option[A])(f: A => JsValue): JsValue = o.fold[JsValue](JsNull)(f)
    i.set(
      "id" -> JsNumber(i.id), "projectId" -> JsNumber(p.id), "issueKey" -> JsString(i.key), "keyId" -> JsNumber(p.issueCount),
      "issueType" -> issueType, "summary" -> JsString(summary), "description" -> JsString(f.get("description").getOrElse("")),
      "status" -> statusesOf(p).head, "priority" -> priority, "assignee" -> assignee.getOrElse(JsNull),
      "category" -> JsArray(categories.toVector),
      "startDate" -> opt(start)(d => JsString(s"${d}T00:00:00Z")), "dueDate" -> opt(due)(d => JsString(s"${d}T00:00:00Z")),
      "estimatedHours" -> opt(estimated)(JsNumber(_)), "actualHours" -> opt(actual)(JsNumber(_)),
      "parentIssueId" -> opt(parent)(JsNumber(_)), "attachments" -> JsArray(atts.map(_.json).toVector),
      "createdUser" -> owner, "created" -> at, "updatedUser" -> owner, "updated" -> at)
    issues += i
    i.json
  }

  /**
   * Reads only projectId[], count and offset, and always returns issues in ascending id order.
   * Backlog also filters by status, assignee, keyword and more, and sorts by its sort and order
   * parameters, descending by default.
   */
  private def listIssues(q: Params): JsArray = {
    val projectIds = q.all("projectId").map(toLong("projectId", _)).toSet
    val count = q.long("count").getOrElse(20L)
    val offset = q.long("offset").getOrElse(0L)
    if (count < 1 || count > 100) throw bad("count must be between 1 and 100.")
    if (offset < 0) throw bad("offset must not be negative.")
    val found = issues.filter(i => projectIds.isEmpty || projectIds(i.project.id)).sortBy(_.id)
    JsArray(found.slice(offset.min(Int.MaxValue).toInt, (offset + count).min(Int.MaxValue).toInt).map(_.json).toVector)
  }

  private def issueRoute(m: String, i: Issue, rest: List[String], r: Req): Reply = (m, rest) match {
    case ("GET", Nil) => json(i.json)
    case ("PATCH", Nil) => json(updateIssue(i, r.form))
    // Returns every comment, oldest first, with no paging. Backlog's comment list takes count,
    // minId, maxId and order, and by default gives 20 comments, newest first.
    case ("GET", List("comments")) => json(JsArray(i.comments.toVector))
    case ("POST", List("comments")) =>
      val text = r.form.get("content").filter(_.nonEmpty)
      if (text.isEmpty && r.form.all("attachmentId").isEmpty) throw bad("content is required.")
      val log = ArrayBuffer.empty[JsObject]
      val atts = takeAttachments(r.form)
      attach(i, atts, log)
      i.set("updated" -> JsString(now()), "updatedUser" -> owner)
      json(addComment(i, text, atts, log), 201)
    case ("GET", List("attachments")) => json(JsArray(i.atts.map(_.json).toVector))
    case ("GET", List("attachments", a)) =>
      val att = i.atts.find(_.id.toString == a).getOrElse(throw notFound(s"No such attachment in ${i.key}: $a."))
      val encoded = URLEncoder.encode(att.name, UTF_8).replace("+", "%20")
      Reply(200, "application/octet-stream", att.bytes, Some(s"attachment; filename*=UTF-8''$encoded"))
    case _ => throw notFound("No such API.")
  }

  /**
   * Only summary, description, statusId, assigneeId, comment and attachmentId[] are read. Other
   * fields that Backlog lets this call change, such as priorityId, dueDate or categoryId[], are
   * ignored here without an error.
   */
  private def updateIssue(i: Issue, f: Params): JsObject = {
    val p = i.project
    val before = i.json.fields
    val summary = f.get("summary").map(s => if (s.trim.isEmpty) throw bad("summary must not be empty.") else s)
    val status = f.long("statusId").map(sid =>
      p.statuses.find(idOf(_) == sid).getOrElse(throw bad(s"No such status in ${p.key}: $sid.")))
    val assignee = f.get("assigneeId").map(v => if (v.isEmpty) JsNull else member(p, toLong("assigneeId", v)))
    val atts = takeAttachments(f)
    val log = ArrayBuffer.empty[JsObject]
    def shown(v: JsValue): JsValue = v match { case o: JsObject => o.fields("name"); case other => other }
    def change(field: String, key: String, to: Option[JsValue]): Unit =
      to.filter(_ != before(key)).foreach { v => log += changeLog(field, shown(before(key)), shown(v)); i.set(key -> v) }
    change("summary", "summary", summary.map(JsString(_)))
    change("description", "description", f.get("description").map(JsString(_)))
    change("status", "status", status)
    change("assigner", "assignee", assignee)
    attach(i, atts, log)
    val text = f.get("comment").filter(_.nonEmpty)
    if (text.nonEmpty || before("status") != i.json.fields("status") || atts.nonEmpty) addComment(i, text, atts, log)
    if (log.nonEmpty || text.nonEmpty) i.set("updated" -> JsString(now()), "updatedUser" -> owner)
    i.json
  }

  private def attach(i: Issue, atts: Seq[Att], log: ArrayBuffer[JsObject]): Unit = if (atts.nonEmpty) {
    i.atts ++= atts
    log ++= atts.map(a => JsObject(changeLog("attachment", JsNull, JsString(a.name)).fields +
      ("attachmentInfo" -> JsObject("id" -> JsNumber(a.id), "name" -> JsString(a.name)))))
    i.set("attachments" -> JsArray(i.atts.map(_.json).toVector))
  }

  private def addComment(i: Issue, text: Option[String], atts: Seq[Att], log: Iterable[JsObject]): JsObject = {
    val at = JsString(now())
    val c = JsObject("id" -> JsNumber(nextId()), "content" -> text.fold[JsValue](JsNull)(JsString(_)),
      "changeLog" -> JsArray(log.toVector), "attachments" -> JsArray(atts.map(_.json).toVector),
      "createdUser" -> owner, "created" -> at, "updated" -> at)
    i.comments += c
    c
  }
}

object BacklogApiStub {
  def main(args: Array[String]): Unit = args match {
    case Array(port, seedPath) if port.toIntOption.isDefined =>
      val stub = start(port.toInt, load(seedPath))
      println(s"Backlog API stand-in listening on ${stub.url}")
    case _ =>
      System.err.println("usage: BacklogApiStub <port> <seed.json>")
      sys.exit(2)
  }

  /** Starts a stand-in on 127.0.0.1:port (0 = a free port) with state built from the seed. */
  def start(port: Int, seed: JsObject): BacklogApiStub = new BacklogApiStub(seed, port)

  def load(path: String): JsObject = new String(Files.readAllBytes(Paths.get(path)), UTF_8).parseJson.asJsObject

  private final class ApiError(val status: Int, val code: Int, message: String) extends RuntimeException(message)
  private def bad(message: String) = new ApiError(400, 7, message)
  private def notFound(message: String) = new ApiError(404, 6, message)

  private final case class Reply(status: Int, contentType: String, body: Array[Byte], disposition: Option[String] = None)
  private def json(v: JsValue, status: Int = 200) = Reply(status, "application/json; charset=utf-8", v.compactPrint.getBytes(UTF_8))
  private def errorReply(status: Int, code: Int, message: String) = json(JsObject("errors" -> JsArray(JsObject(
    "message" -> JsString(message), "code" -> JsNumber(code), "moreInfo" -> JsString("")))), status)

  private def num(o: JsObject, field: String): Long = o.fields.get(field) match {
    case Some(JsNumber(n)) => n.toLong
    case _ => throw new IllegalArgumentException(s"'$field' (a number) is missing in $o")
  }
  private def idOf(o: JsObject): Long = num(o, "id")
  private def now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString
  private def changeLog(field: String, from: JsValue, to: JsValue) =
    JsObject("field" -> JsString(field), "originalValue" -> from, "newValue" -> to)

  // ---- request parameters ----
  private def decode(s: String): String = Try(URLDecoder.decode(s, UTF_8)).getOrElse(throw bad(s"Malformed encoding: $s"))
  private def parseForm(s: String): Seq[(String, String)] = s.split('&').toSeq.filter(_.nonEmpty).map { kv =>
    kv.split("=", 2) match { case Array(k, v) => decode(k) -> decode(v); case Array(k) => decode(k) -> "" }
  }
  private def toLong(name: String, v: String): Long = v.toLongOption.getOrElse(throw bad(s"$name must be a number, not '$v'."))

  private final class Params(kv: Seq[(String, String)]) {
    def get(n: String): Option[String] = kv.collectFirst { case (k, v) if k == n => v }
    /** Values of `n[]` (or a plain repeated `n`). */
    def all(n: String): Seq[String] = kv.collect { case (k, v) if (k == n + "[]" || k == n) && v.nonEmpty => v }
    def need(n: String): String = get(n).filter(_.trim.nonEmpty).getOrElse(throw bad(s"$n is required."))
    def needLong(n: String): Long = toLong(n, need(n))
    def long(n: String): Option[Long] = get(n).filter(_.nonEmpty).map(toLong(n, _))
    def bool(n: String): Option[Boolean] = get(n).map {
      case "true" => true
      case "false" => false
      case v => throw bad(s"$n must be true or false, not '$v'.")
    }
    def date(n: String): Option[LocalDate] = get(n).filter(_.nonEmpty).map(v =>
      Try(LocalDate.parse(v)).getOrElse(throw bad(s"$n must be a date yyyy-MM-dd, not '$v'.")))
    def hours(n: String): Option[BigDecimal] = get(n).filter(_.nonEmpty).map(v =>
      Try(BigDecimal(v)).toOption.filter(_ >= 0).getOrElse(throw bad(s"$n must be a non-negative number, not '$v'.")))
  }
  private def color(f: Params): String = {
    val c = f.need("color")
    if (c.matches("#[0-9a-fA-F]{6}")) c else throw bad(s"color must look like #rrggbb, not '$c'.")
  }

  // ---- multipart/form-data ----
  private def indexOf(hay: Array[Byte], needle: Array[Byte], from: Int): Int = {
    var i = from
    while (i <= hay.length - needle.length) {
      var j = 0
      while (j < needle.length && hay(i + j) == needle(j)) j += 1
      if (j == needle.length) return i
      i += 1
    }
    -1
  }

  /** The part named `file`: (its file name, its bytes). */
  private def multipartFile(contentType: String, body: Array[Byte]): (String, Array[Byte]) = {
    val boundary = """(?i)boundary="?([^";]+)"?""".r.findFirstMatchIn(contentType).map(_.group(1).trim)
      .getOrElse(throw bad("The multipart boundary is missing."))
    val first = ("--" + boundary).getBytes(ISO_8859_1)
    val delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1)
    val blank = "\r\n\r\n".getBytes(ISO_8859_1)
    def delimiterFrom(from: Int): Int = { // a delimiter is followed by CRLF, or by "--" at the end
      def closes(k: Int) = k + 2 <= body.length && (body(k) == '\r' && body(k + 1) == '\n' || body(k) == '-' && body(k + 1) == '-')
      var i = indexOf(body, delimiter, from)
      while (i >= 0 && !closes(i + delimiter.length)) i = indexOf(body, delimiter, i + 1)
      i
    }
    val parts = ArrayBuffer.empty[(String, Array[Byte])]
    var pos = indexOf(body, first, 0)
    if (pos < 0) throw bad("Malformed multipart body.")
    pos += first.length
    while (!(pos + 2 <= body.length && body(pos) == '-' && body(pos + 1) == '-')) { // "--" closes the body
      val headEnd = indexOf(body, blank, pos)
      val end = if (headEnd < 0) -1 else delimiterFrom(headEnd + blank.length)
      if (end < 0) throw bad("Malformed multipart body.")
      parts += new String(body, pos, headEnd - pos, UTF_8) -> body.slice(headEnd + blank.length, end)
      pos = end + delimiter.length
    }
    val (disposition, bytes) = parts.iterator
      .map { case (head, b) => head.split("\r\n").find(_.toLowerCase.startsWith("content-disposition:")).getOrElse("") -> b }
      .find { case (d, _) => """;\s*name="file"""".r.findFirstIn(d).isDefined }
      .getOrElse(throw bad("The part 'file' is missing."))
    val name = """(?i)filename\*=UTF-8''([^;\s]+)""".r.findFirstMatchIn(disposition).map(m => decode(m.group(1).replace("+", "%2B")))
      .orElse("""(?i)filename="((?:[^"\\]|\\.)*)"""".r.findFirstMatchIn(disposition).map(_.group(1)
        .replaceAll("""\\(.)""", "$1").replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n"))) // older / HTML5 escapes
      .filter(_.nonEmpty).getOrElse(throw bad("The file name is missing."))
    (name, bytes)
  }
}
