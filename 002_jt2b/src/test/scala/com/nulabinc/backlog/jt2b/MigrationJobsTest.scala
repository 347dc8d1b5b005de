/*
 * Runs Main.run end to end against local servers started from JootoApiStub and BacklogApiStub on
 * port 0. It then inspects the files written under backlog/ and mapping/ and queries the Backlog
 * server's REST API. The run helper supplies standard input and captures error output, so the
 * import's confirmation prompt can be answered. All tests share the files on disk and the one
 * Backlog server; each import test uses its own project key.
 */
package com.nulabinc.backlog.jt2b

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets.UTF_8

import better.files.File
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers
import spray.json.DefaultJsonProtocol._
import spray.json._
import stubs.backlog.BacklogApiStub
import stubs.jooto.JootoApiStub

/**
  * The export and import jobs through the start, against the two stand-ins with the sample board.
  * Tests run in target/, where the program writes backlog/ and mapping/.
  */
class MigrationJobsTest extends AnyFunSuite with Matchers with BeforeAndAfterAll {

  private val jooto   = JootoApiStub.start(0, JootoApiStub.load("../../stubs/jooto-sample.json"), perMinuteLimit = 100000)
  private val backlog = BacklogApiStub.start(0, BacklogApiStub.load("../../stubs/backlog-seed.json"))

  /**
   * Both servers live for the whole class and are stopped once at the end.
   */
  override def afterAll(): Unit = { jooto.stop(); backlog.stop() }

  /** Runs the program with the given standing input; gives its exit code, its error output and what input it left. */
  private def run(input: String, args: String*): (Int, String, Int) = {
    val in  = new ByteArrayInputStream(input.getBytes(UTF_8))
    val err = new ByteArrayOutputStream()
    // Standard input is replaced with the answer bytes. in.available() afterwards counts the bytes
    // the program left unread, e.g. 2 means "y\n" was never read.
    System.setIn(in)
    val code = Console.withErr(err)(Main.run(args.toList))
    (code, err.toString(UTF_8), in.available())
  }

  private def backlogArgs(projectKey: String) =
    Seq("--backlog-url", backlog.url, "--backlog-key", "backlog-sample-key", "--project-key", projectKey)

  private def export(projectKey: String, more: String*) =
    run("", Seq("export") ++ backlogArgs(projectKey) ++
      Seq("--jooto-key", "jooto-sample-key", "--board-id", "1", "--jooto-url", jooto.url) ++ more: _*)

  private def importAnswering(answer: String, projectKey: String) = run(answer, "import" +: backlogArgs(projectKey): _*)

  private def get(path: String): JsValue =
    // Appends the API key with & or ? depending on whether the path already has a query. A 404
    // comes out of fromURL as FileNotFoundException, which the last test relies on.
    JsonParser(scala.io.Source.fromURL(s"${backlog.url}/api/v2/$path${if (path.contains("?")) "&" else "?"}apiKey=backlog-sample-key", "UTF-8").mkString)

  private def events: Seq[JsObject] =
    // Reads every issue.json under backlog/issue at any depth. The tests count tasks by a
    // ticketType field and comments by an id of "comment".
    File("backlog/issue").listRecursively.filter(_.name == "issue.json").map(f => JsonParser(f.contentAsString).asJsObject).toSeq

  private def tree: Map[String, String] =
    // Maps every file under backlog/ and mapping/ to its MD5, so two snapshots differ when any
    // file is added, removed or changed.
    Seq(File("backlog"), File("mapping")).flatMap(_.listRecursively).filter(_.isRegularFile).map(f => f.pathAsString -> f.md5).toMap

  test("export writes the tree, with the attachments' bytes, and both mapping files") {
    export("SAMPLE")._1 shouldBe 0

    events.count(_.fields.contains("ticketType")) shouldBe 6
    events.count(_.fields.get("id").contains(JsString("comment"))) shouldBe 10
    File("backlog").listRecursively.find(_.name == "spec.txt").map(_.contentAsString) shouldBe
      Some("Landing page spec\n- one screen\n- sign-up button\n")
    // tail skips the header row. Each user row ends with the proposed login, and each list is
    // proposed to the destination status of the same name.
    File("mapping/users.csv").lines.toSeq.tail.map(_.split(",").last) shouldBe Seq("taro", "hanako", "jiro")
    File("mapping/statuses.csv").lines.toSeq.tail shouldBe Seq("11,To do,To do", "12,Doing,Doing", "13,Done,Done")
  }

  test("export options leave out comments and attachments, or make checklist items child issues") {
    export("SAMPLE", "--exclude", "comment,attachment")._1 shouldBe 0
    // With comments and attachments excluded, no attachment entry is written and no event carries
    // optContent.
    File("backlog").listRecursively.exists(_.name == "attachment") shouldBe false
    events.filter(_.fields.contains("optContent")) shouldBe empty

    export("SAMPLE", "--checklist", "child_issue")._1 shouldBe 0
    // The second export uses no excludes, and its four checklist items all become child issues of
    // one parent issue.
    events.flatMap(_.fields.get("parentIssueId")) shouldBe Seq.fill(4)(JsNumber(33))
  }

  test("a bad invocation prints every problem and leaves the earlier export as it was") {
    val before = tree
    // Three problems in one call: a lower-case project key, the unsupported exclude value comments
    // and a wrong Jooto key. All must be reported together.
    val (code, err, _) = run("", "export", "--backlog-url", backlog.url, "--backlog-key", "backlog-sample-key",
      "--project-key", "sample", "--jooto-key", "wrong", "--board-id", "1", "--jooto-url", jooto.url, "--exclude", "comments")

    code shouldBe 1
    err should (include("project key sample") and include("does not take comments") and include("Jooto board 1"))
    // The refused run must leave every file of the earlier export untouched.
    tree shouldBe before
  }

  test("import brings the board into Backlog as the mappings say, and tells Backlog") {
    export("IMPORTED")._1 shouldBe 0
    // The import asks for confirmation, answered here with y.
    importAnswering("y\n", "IMPORTED")._1 shouldBe 0

    val projectId = get("projects/IMPORTED").asJsObject.fields("id")
    val issues = get(s"issues?projectId[]=$projectId&count=100") match {
      case JsArray(values) => values.map(_.asJsObject.fields).map(f => f("summary").convertTo[String] -> f).toMap
    }
    issues.keySet should have size 6
    val landing = issues("Design the landing page")
    landing("status").asJsObject.fields("name") shouldBe JsString("Doing")
    landing("assignee").asJsObject.fields("userId") shouldBe JsString("taro")
    landing("category").toString should (include("High priority") and include("Design"))
    issues("Legacy cleanup")("status").asJsObject.fields("name") shouldBe JsString("完了")
    get(s"issues/${landing("id")}/comments").toString should include("Thanks <@U3>!")
    // The Backlog server records the notices it receives, and one of them must name the imported
    // project.
    backlog.notices should contain("projectKey=IMPORTED")
  }

  test("import cancels on any answer but y, and refuses bad mappings before asking") {
    export("REFUSED")._1 shouldBe 0
    importAnswering("n\n", "REFUSED")._1 shouldBe 1

    val users = File("mapping/users.csv")
    val good  = users.contentAsString
    // Replacing jiro's login with one the destination lacks makes user validation fail. The CRLF
    // in the search text matches how the CSV printer ends rows.
    users.overwrite(good.replace(",jiro\r\n", ",nobody\r\n"))
    val (code, err, left) = importAnswering("y\n", "REFUSED")
    (code, left) shouldBe ((1, 2))
    err should include("Backlog has no user nobody")
    users.overwrite(good)

    // Nine extra rows with new status names push the plan past the custom status limit, which the
    // error reports as 4 too many, again before the prompt.
    File("mapping/statuses.csv").appendText((1 to 9).map(n => s"9$n,List $n,New $n\r\n").mkString)
    importAnswering("y\n", "REFUSED") should matchPattern { case (1, err: String, 2) if err.contains("4 too many") => }
    // The REFUSED project must not exist afterwards, so neither the cancelled run nor the refused
    // runs created it.
    a[java.io.FileNotFoundException] should be thrownBy get("projects/REFUSED")
  }
}
