/*
 * Checks that the spray-json formats in BacklogJsonProtocol write BacklogEvent values and read
 * them back unchanged. Each event is printed compactly, parsed again and converted through the
 * BacklogEvent format, not its concrete one. This way the test covers both issues and comments,
 * both status kinds, and optional fields that are present as well as absent.
 */
package com.nulabinc.backlog.migration.common.formatters

import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.formatters.BacklogJsonProtocol._
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers
import spray.json._

class BacklogJsonProtocolTest extends AnyFunSuite with Matchers {

  test("issues with either kind of status, with and without optional fields, and comments read back as written") {
    val taro = BacklogUser(Some(2), Some("taro"), None, "Taro", Some("taro@example.com"), 2)
    // bare leaves every optional field None or empty and uses a default status, so an absent field
    // must read back as absent.
    val bare = BacklogIssue("issue", 1, "K-1", BacklogIssueSummary("bare", "bare"), None, "", None, None, None, None, None,
      BacklogDefaultStatus(1, BacklogStatusName("Open"), 1000), Nil, Nil, Nil, "Normal", None, Nil, Nil, Nil, Nil,
      BacklogOperation(None, None, None, None))
    // full fills every optional field and uses a custom status with a colour, with taro in several
    // roles, so nested users, an attachment and a filled operation block all take the round trip.
    val full = BacklogIssue("issue", 2, "K-2", BacklogIssueSummary("child", "original"), Some(1), "text", Some("2024-01-01"),
      Some("2024-01-31"), Some(0.1f), Some(2.5f), Some("Task"), BacklogCustomStatus(11, BacklogStatusName("Review"), 3, "#3b9dbd"),
      Seq("UI"), Seq("v1"), Seq("M1"), "High", Some(taro), Seq(BacklogAttachment(Some(5), "a.txt")), Seq("f"), Seq("s"),
      Seq("c"), BacklogOperation(Some(taro), Some("2024-01-01T00:00:00Z"), Some(taro), Some("2024-01-02T00:00:00Z")), Seq(taro))
    val comment = BacklogComment("comment", Some(2), Some("text"),
      Seq(BacklogChangeLog("attachment", Some("x"), Some("a.txt"), Some(BacklogAttachment(None, "a.txt")), Some("y"), Some("z"), true)),
      Seq(taro), Some(taro), Some("2024-01-03T00:00:00Z"))
    val bareComment = BacklogComment("comment", None, None, Nil, Nil, None, None)

    // The Seq is typed as BacklogEvent, so toJson and convertTo use the event format. The equality
    // check then needs the value read back to be of the same concrete class with equal fields.
    Seq[BacklogEvent](bare, full, comment, bareComment).foreach { event =>
      event.toJson.compactPrint.parseJson.convertTo[BacklogEvent] shouldBe event
    }
  }
}
