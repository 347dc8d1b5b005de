package com.nulabinc.backlog.migration.importer

import java.net.URI
import java.util.Date

import com.nulabinc.backlog.migration.common.conf.{BacklogApiConfiguration, BacklogPaths}
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.domain.exports.ExistingExportedBacklogStatus
import com.nulabinc.backlog.migration.common.dsl.{ConsoleDSL, StoreDSL}
import com.nulabinc.backlog.migration.common.formatters.BacklogJsonProtocol._
import com.nulabinc.backlog.migration.common.service.BacklogRestClient.Fields
import com.nulabinc.backlog.migration.common.utils.IOUtil
import com.nulabinc.backlog.migration.importer.core.Boot
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers
import spray.json._

import scala.collection.mutable.ArrayBuffer

/** The importer through Boot against the stand-in, on a small tree written in target/backlog. */
class ImporterTest extends AnyFunSuite with Matchers with BeforeAndAfterAll {

  private val stub  = stubs.backlog.BacklogApiStub.start(0, stubs.backlog.BacklogApiStub.load("../../stubs/backlog-seed.json"))
  private val paths = new BacklogPaths()
  /**
   * The console appends to said from Task threads, hence the synchronized append in println.
   */
  private val said  = ArrayBuffer.empty[String]

  override def afterAll(): Unit = stub.stop()

  implicit val console: ConsoleDSL[Task] = new ConsoleDSL[Task] {
    def println(message: String): Task[Unit] = Task(said.synchronized(said += message)).void
    def warnln(message: String): Task[Unit]  = println(message)
    // read fails, so any prompt for input ends the run with an error instead of blocking the test.
    def read(message: String): Task[String]  = Task.raiseError(new IllegalStateException(message))
  }
  implicit val store: StoreDSL[Task] = new StoreDSL[Task] {
    def allSrcStatuses: Task[Seq[ExistingExportedBacklogStatus]] =
      // The stored status name is padded with spaces, while the status events below name a plain
      // Review.
      Task.pure(Seq(ExistingExportedBacklogStatus(BacklogCustomStatus(11, BacklogStatusName(" Review "), 1, "#3b9dbd"))))
  }

  /**
   * Clears said first so that said.last is this run's final console line, the summary the tests
   * compare; if a run prints nothing, said.last throws.
   */
  private def run(key: String, dryRun: Boolean = false): (Either[Throwable, Unit], String) = {
    said.clear()
    val result = Boot.execute(BacklogApiConfiguration(stub.url, "backlog-sample-key", key), dryRun, retryCount = 0).runSyncUnsafe()
    (result, said.last)
  }

  private def get(path: String): JsValue =
    // Adds the apiKey with & when the path already has a query and with ? otherwise. fromURL
    // throws FileNotFoundException on a 404, which the dry-run check relies on.
    JsonParser(scala.io.Source.fromURL(s"${stub.url}/api/v2/$path${if (path.contains("?")) "&" else "?"}apiKey=backlog-sample-key", "UTF-8").mkString)

  private def names(path: String): Seq[String] = get(path).array.map(_.str("name"))

  private def user(login: String) = BacklogUser(None, Some(login), None, login, None, 2)

  /**
   * Every test issue is a Task with category UI, priority High and the default status with id 1;
   * only the id, summary, parent, assignee and attachment names vary.
   */
  private def issue(id: Long, summary: String, parent: Option[Long], login: String, files: String*) =
    BacklogIssue("issue", id, s"OLD-$id", BacklogIssueSummary(summary, summary), parent, "", None, None, None, None,
      Some("Task"), BacklogDefaultStatus(1, BacklogStatusName("未対応"), 1000), Seq("UI"), Nil, Nil, "High",
      Some(user(login)), files.map(BacklogAttachment(None, _)), Nil, Nil, Nil, BacklogOperation(None, None, None, None))

  private def event(day: Int, value: BacklogEvent, files: String*): Unit = {
    // 86400000 ms is one day, so each event is dated one day after the day before it, and day also
    // serves as the directory index.
    val dir = paths.issueDirectoryPath("event", day, new Date(1704067200000L + day * 86400000L), 0)
    IOUtil.output(paths.issueJson(dir), value.toJson.prettyPrint)
    // Each attachment file holds the text bytes of <name>, which the first test reads back through
    // the download endpoint.
    files.foreach(name => IOUtil.output(paths.issueAttachmentPath(paths.issueAttachmentDirectoryPath(dir), name), s"bytes of $name"))
  }

  private def attachmentLog(name: String) =
    BacklogChangeLog("attachment", None, Some(name), Some(BacklogAttachment(None, name)), None, None, mustDeleteAttachment = false)

  test("import creates the project and what it lacks, then issues under their parents, then comments and status changes") {
    // Removes the tree of an earlier run so its events are not imported again.
    if (paths.outputPath.exists) paths.outputPath.delete()
    IOUtil.output(paths.projectJson,
      BacklogProject(None, "Sample", "X", true, true, "markdown", false, false, false, false, false, false, false, false, false, false, false).toJson.prettyPrint)
    IOUtil.output(paths.issueTypesJson, Seq(BacklogIssueType(None, "Task", "#7ea800", false)).toJson.prettyPrint)
    IOUtil.output(paths.issueCategoriesJson, BacklogIssueCategoriesWrapper(Seq(BacklogIssueCategory(None, "UI", false))).toJson.prettyPrint)
    IOUtil.output(paths.projectUsersJson, BacklogProjectUsersWrapper(Seq(user("taro"), user("hanako"))).toJson.prettyPrint)
    event(1, issue(7001, "Parent", None, "taro", "spec.txt"), "spec.txt")
    event(2, issue(7002, "Child", Some(7001), "hanako"))
    event(3, BacklogComment("comment", Some(7001), Some("looks good"), Seq(attachmentLog("log.txt")), Nil, None, None), "log.txt")
    event(4, BacklogComment.statusComment(Some(7001), Some("to review"), Some(BacklogStatusName("Review")), None, None))

    // Four events, two issues and two comments (one with an attachment, one a status change), all
    // imported with none failing.
    run("SAMPLE") shouldBe (Right(()), "Imported 2 issues and 2 comments into SAMPLE; 0 could not be imported (see the log).")

    val projectId = get("projects/SAMPLE").long("id")
    get("projects/SAMPLE/users").array.map(_.str("userId")) should contain allOf ("taro", "hanako")
    names("projects/SAMPLE/issueTypes") shouldBe Seq("Task")
    names("projects/SAMPLE/categories") shouldBe Seq("UI")
    names("projects/SAMPLE/statuses") should contain("Review")

    val Seq(parent, child) = get(s"issues?projectId[]=$projectId").array
    parent.str("summary") shouldBe "Parent"
    child.long("parentIssueId") shouldBe parent.long("id")
    parent.opt("category").get.array.map(_.str("name")) shouldBe Seq("UI")
    parent.opt("assignee").get.str("userId") shouldBe "taro"
    child.opt("assignee").get.str("userId") shouldBe "hanako"
    parent.opt("priority").get.str("name") shouldBe "High"
    parent.opt("status").get.str("name") shouldBe "Review"

    val pid = parent.long("id")
    val attachments = get(s"issues/$pid/attachments").array
    // spec.txt comes with the parent issue and log.txt with the later comment, so both end up on
    // the parent's list in that order.
    attachments.map(_.str("name")) shouldBe Seq("spec.txt", "log.txt")
    val bytes = URI.create(s"${stub.url}/api/v2/issues/$pid/attachments/${attachments.head.long("id")}?apiKey=backlog-sample-key")
      .toURL.openStream().readAllBytes()
    new String(bytes, "UTF-8") shouldBe "bytes of spec.txt"
    // The text comment and the status change each became one comment, in event order.
    val Seq(comment, change) = get(s"issues/$pid/comments").array
    comment.str("content") shouldBe "looks good"
    comment.opt("attachments").get.array.map(_.str("name")) shouldBe Seq("log.txt")
    change.opt("changeLog").get.array.map(log => log.str("field") -> log.str("newValue")) shouldBe Seq("status" -> "Review")
  }

  test("a second run adds no duplicate types, categories or statuses and counts a failed event; a dry run creates nothing") {
    val statuses = names("projects/SAMPLE/statuses")
    // Issue 9999 is in no exported event, so this comment is the one event the next summary counts
    // as failed.
    event(5, BacklogComment("comment", Some(9999), Some("orphan"), Nil, Nil, None, None))

    // Importing the same tree again into SAMPLE still reports 2 issues and 2 comments, and now one
    // failure.
    run("SAMPLE") shouldBe (Right(()), "Imported 2 issues and 2 comments into SAMPLE; 1 could not be imported (see the log).")
    names("projects/SAMPLE/issueTypes") shouldBe Seq("Task")
    names("projects/SAMPLE/categories") shouldBe Seq("UI")
    names("projects/SAMPLE/statuses") shouldBe statuses

    val issues = get("issues?count=100").array.size
    // A dry run counts 3 comments, the orphan included, and creates nothing.
    run("DRY", dryRun = true) shouldBe (Right(()), "A dry run: 2 issues and 3 comments would be imported into DRY; nothing was created.")
    // DRY was never created, so the project lookup answers 404, which fromURL raises as
    // FileNotFoundException.
    a[java.io.FileNotFoundException] should be thrownBy get("projects/DRY")
    get("issues?count=100").array.size shouldBe issues
  }
}
