/*
 * Runs MappingApplier over a small export tree on disk and reads the rewritten events back. Issues
 * and comments are written as issue.json under the default paths, each event in its own folder,
 * next to a categories file holding a default label key. The applier rewrites them in place: user
 * ids become logins, list statuses become Backlog statuses, jooto mentions become Backlog mentions
 * and label keys become localized names. The test then checks each rule on the files left behind.
 */
package com.nulabinc.backlog.jt2b.mapping.service

import java.util.Date

import better.files.File
import com.nulabinc.backlog.jt2b.converter.RawJooto
import com.nulabinc.backlog.jt2b.mapping.domain.{JootoMappingStatus, JootoMappingUser}
import com.nulabinc.backlog.migration.common.conf.{BacklogConfiguration, BacklogPaths}
import com.nulabinc.backlog.migration.common.convert.BacklogUnmarshaller
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.domain.mappings._
import com.nulabinc.backlog.migration.common.formatters.BacklogJsonProtocol._
import com.nulabinc.backlog.migration.common.utils.IOUtil
import com.osinka.i18n.Messages
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers
import spray.json._

class MappingApplierTest extends AnyFunSuite with Matchers {

  /**
   * The default export tree lives under the working directory and is cleared at the start of the
   * test.
   */
  private val paths = new BacklogPaths
  private def user(id: String) = BacklogUser(None, Some(id), None, "User", None, 2)
  private def event(e: BacklogEvent, index: Int): File = {
    // The index sets both the seconds of the folder's time and its suffix, so every event gets its
    // own folder.
    val dir = paths.issueDirectoryPath("event", 1, new Date(index * 1000L), index)
    IOUtil.output(paths.issueJson(dir), e.toJson.prettyPrint)
    dir
  }
  private def read(dir: File) = JsonParser(paths.issueJson(dir).contentAsString).convertTo[BacklogEvent]
  private def issue(status: BacklogStatus, description: String = "") =
    BacklogIssue("issue", 1, "P-1", BacklogIssueSummary("s", "s"), None, description, None, None, None, None, None, status,
      Seq("t.high", "Design"), Nil, Nil, "Normal", Some(user("102")), Nil, Nil, Nil, Nil,
      BacklogOperation(Some(user("101")), None, Some(user("101")), None))
  private def comment(content: Option[String], from: Option[String], to: String, by: String) =
    BacklogComment("comment", Some(1), content, Seq(BacklogChangeLog("status", from, Some(to), None, None, None, false)), Nil, Some(user(by)), None)

  test("users, statuses, mentions and default labels follow the mappings; a silent move to the initial status is dropped") {
    // Removes output from earlier runs so that only these events are processed.
    paths.outputPath.delete(swallowIOExceptions = true)
    IOUtil.output(paths.issueCategoriesJson,
      BacklogIssueCategoriesWrapper(Seq("t.high", "Design").map(BacklogIssueCategory(None, _, false))).toJson.prettyPrint)
    // Mentions of user 102 and of an unmapped 999 cover both mention cases.
    val byId   = event(issue(RawJooto.status(11, "Doing"), "Hi @{jooto:102|Hanako} and @{jooto:999|Ghost}"), 1)
    // List id 99 has no mapping, so the trimmed name decides.
    val byName = event(issue(RawJooto.status(99, " Doing ")), 2)
    val closed = event(issue(RawJooto.closedStatus), 3)
    // A comment with no text whose only change is a status move.
    val silent = event(comment(None, None, "To do", "102"), 4)
    val spoken = event(comment(Some("Thanks @{jooto:102|Hanako}"), None, "To do", "102"), 5)

    def mapUser(id: Long, login: String) = ValidatedUserMapping(JootoMappingUser(id, "U", ""), "U", BacklogUserMappingItem(login))
    def mapList(id: Long, name: String, to: String) = ValidatedStatusMapping(JootoMappingStatus(id, name), name, BacklogStatusMappingItem(to))
    // After the mappings come the initial status, the closed status, and a map from login to
    // Backlog user id used for mentions.
    new MappingApplier(paths, Seq(mapUser(101, "taro"), mapUser(102, "hanako")),
      Seq(mapList(11, "To do", "未対応"), mapList(12, "Doing", "処理中")),
      BacklogStatusName("未対応"), BacklogStatusName("完了"), Map("hanako" -> 3L)).apply() shouldBe MappingApplier.Result(4, 1, 0)

    val issues = Seq(byId, byName, closed).map(read(_).asInstanceOf[BacklogIssue])
    // Id 11 wins over the name "Doing"; the unmapped id falls back to its name; the closed status
    // maps to the given closed status.
    issues.map(_.status.name.value) shouldBe Seq("未対応", "処理中", "完了")
    // A mapped mention becomes <@U3> through the login's id, the unmapped 999 keeps only its
    // display name, and the assignee and creator take mapped logins.
    val first = issues.head
    (first.description, first.optAssignedUser, first.operation.optCreatedUser) shouldBe
      (("Hi <@U3> and Ghost", Some(user("hanako")), Some(user("taro"))))
    val high = Messages("jooto.category.default.high")(BacklogConfiguration.userLang)
    first.categoryNames shouldBe Seq(high, "Design")
    // The label key is localized both in the issue and in the categories file.
    BacklogUnmarshaller.issueCategories(paths).map(_.name) shouldBe Seq(high, "Design")
    // The silent move to "To do", which maps to the initial status, is deleted from disk.
    silent.exists shouldBe false
    // Because it has text, the comment stays; its missing old status is filled with the initial
    // status and its new one is mapped.
    read(spoken) shouldBe comment(Some("Thanks <@U3>"), Some("未対応"), "未対応", "hanako")
  }
}
