/*
 * Exercises JootoConverter, which turns Jooto task details, comments and checklist items into
 * Backlog issues, comments and child issues, along with its helpers for attachment names, child
 * ids and hours. Each case builds a fresh converter with project key PRJ, two lists, two users and
 * a checklist mode, so a test can compare description output with child-issue output. The shared
 * task has id 5, sits in list 11, is assigned to user 101 and has a fixed creation time that
 * child-issue times are measured from.
 */
package com.nulabinc.backlog.jt2b.converter

import java.time.Instant
import java.util.Date

import com.nulabinc.backlog.jt2b.exporter.conf.ChecklistImport
import com.nulabinc.backlog.jt2b.jooto.domain._
import com.nulabinc.backlog.jt2b.mapping.collector.MappingCollector
import com.nulabinc.backlog.jt2b.mapping.domain.JootoMappingUser
import com.nulabinc.backlog.migration.common.domain.{BacklogAttachment, BacklogStatusName}
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers

class JootoConverterTest extends AnyFunSuite with Matchers {

  /**
   * The last flag marks a list archived, so list 14 shows that an archived list closes its tasks.
   */
  private val lists = Seq(JootoList(11, "To do", Some(1), None, false), JootoList(14, "Old", Some(2), None, true))
  private val users = Seq(JootoMappingUser(101, "Taro", "t@x"), JootoMappingUser(102, "Hanako", ""))
  private def conv(mode: ChecklistImport = ChecklistImport.Description) =
    new JootoConverter("PRJ", lists, users, new MappingCollector, mode)
  /**
   * With taskNumber None the issue key falls back to the task id.
   */
  private val task = JootoTask(5, None, "Task", None, Nil, Some("2024-02-22T11:00:00Z"), None, None, None,
    1, 11, Some(101), Nil, None, None, false, None)
  /**
   * The comment id decides whether an attachment belongs to the task itself or to one of its
   * comments.
   */
  private def att(id: Long, name: String, comment: Option[Long] = None) =
    JootoAttachment(id, None, None, comment, None, Some(name), None, None)
  private def item(id: Long, checked: Boolean = false, who: Seq[Long] = Nil, start: Option[String] = None, due: Option[String] = None) =
    JootoChecklistItem(id, s"Item $id", checked, who, start, due)
  /**
   * Puts all items into a single checklist with id 61, and adds no checklist at all when items is
   * empty.
   */
  private def detail(t: JootoTask, items: Seq[JootoChecklistItem] = Nil, atts: Seq[JootoAttachment] = Nil) =
    JootoTaskDetail(t, Nil, if (items.isEmpty) Nil else Seq(JootoChecklistWithItems(JootoChecklist(61, "Before", None, None), items)), atts)

  test("an issue takes summary, key, dates, hours, first assignee and the task's own attachments") {
    // The start time at -05:00 stays on 2024-01-31 although it is already Feb 1 in UTC; "1:30"
    // gives 1.5 hours and "0:45" gives 0.75.
    val issue = conv().toBacklogIssue(detail(
      task.copy(taskNumber = Some(7), name = "  Write  ", assignedUserIds = Seq(102, 101), startDateTime = Some("2024-01-31T23:30:00-05:00"),
        deadlineDateTime = Some("2024-03-05 18:00:00"), effort = Some("1:30"), actual = Some("0:45")),
      atts = Seq(att(1, "a.txt"), att(2, "b.txt", Some(9)), att(3, "A.TXT", Some(0)))))
    (issue.summary.value, issue.key, issue.startDate, issue.dueDate) shouldBe (("Write", "PRJ-7", Some("2024-01-31"), Some("2024-03-05")))
    (issue.estimatedHours, issue.actualHours, issue.status.id, issue.status.name) shouldBe
      ((Some(1.5f), Some(0.75f), 11L, BacklogStatusName("To do")))
    // Of assignees 102 and 101, the first one listed becomes the issue's assignee.
    issue.optAssignedUser.map(u => (u.optUserId, u.name)) shouldBe Some((Some("102"), "Hanako"))
    // Attachment 2 belongs to comment 9 and is left out; attachment 3, with comment id 0, stays
    // with the task, and because "A.TXT" collides with "a.txt" when case is ignored it is numbered
    // "A (2).TXT".
    issue.attachments shouldBe Seq(BacklogAttachment(Some(1), "a.txt"), BacklogAttachment(Some(3), "A (2).TXT"))

    // A blank name produces a summary built from the task id, and with no task number the key uses
    // id 5.
    val blank = conv().toBacklogIssue(detail(task.copy(name = " ")))
    (blank.summary.value, blank.key) shouldBe (("Jooto task 5", "PRJ-5"))
  }

  test("an archived task, or one in an archived list, is closed and gets the archived category") {
    val cat = JootoCategory(1, None, "Design", None)
    // Both routes, the task's own archived flag and the archived list 14, must lead to the same
    // closed status, with the archived category added after the task's own.
    for (t <- Seq(task.copy(archived = true), task.copy(listId = 14))) {
      val issue = conv().toBacklogIssue(detail(t.copy(categories = Seq(cat))))
      issue.status shouldBe RawJooto.closedStatus
      issue.categoryNames shouldBe Seq("Design", RawJooto.ArchivedCategoryName)
    }
  }

  test("the description holds checklists unless they become child issues, and two or more assignees") {
    val rich = detail(task.copy(description = Some("  Intro  "), assignedUserIds = Seq(101, 102)), Seq(
      item(71, checked = true, Seq(101), Some("2024-03-04T09:00:00+09:00"), Some("2024-03-04T18:00:00+09:00")), item(72)))
    val assignees = "### Assignees\n\n@{jooto:101|Taro}  \n@{jooto:102|Hanako}"
    // The trimmed description comes first, then checklists with done marks and each item's
    // assignee and dates read at +09:00, then a rule, then the assignees one per line.
    conv().toBacklogIssue(rich).description shouldBe
      "Intro\n\n### Checklists\n\n**Before**\n" +
        "- [x] Item 71 (Assignees: @{jooto:101|Taro}, Start: 2024-03-04, Due: 2024-03-04)\n- [ ] Item 72\n\n---\n\n" + assignees
    // In child-issue mode the checklist section is left out of the description.
    conv(ChecklistImport.ChildIssue).toBacklogIssue(rich).description shouldBe "Intro\n\n---\n\n" + assignees
    // With no description and no checklist, only the assignee section remains.
    conv().toBacklogIssue(detail(task.copy(assignedUserIds = Seq(101, 102)))).description shouldBe assignees
    // A single assignee adds no section at all.
    conv().toBacklogIssue(detail(task.copy(assignedUserIds = Seq(101)))).description shouldBe ""
    // A checklist with a null name and no items adds nothing.
    conv().toBacklogIssue(JootoTaskDetail(task, Nil, Seq(JootoChecklistWithItems(JootoChecklist(61, null, None, None), Nil)), Nil))
      .description shouldBe ""
  }

  test("a comment is trimmed, blank is none, mentions resolve, attachments become change logs") {
    val hanako = JootoMentionedUser(Some(102), "hanako", Some("Hanako Sato"))
    val sender = Some(JootoCommentSender(101, "taro", None))
    // Both attachments belong to comment 51, and "X.png" collides with "x.png" when case is
    // ignored.
    val c = conv().toBacklogComment(task, JootoComment(51, 5, Some("  Hi @hanako  "), None, None,
      Seq(att(8, "x.png", Some(51)), att(9, "X.png", Some(51))), sender, Seq(hanako)))
    (c.issueId, c.optContent, c.optCreatedUser.flatMap(_.optUserId)) shouldBe
      ((Some(5L), Some("Hi @{jooto:102|Hanako Sato}"), Some("101")))
    // The trimmed text has its mention resolved to the display name with id, and the author id
    // comes from sender 101.
    c.changeLogs.map(l => (l.field, l.optNewValue, l.optAttachmentInfo)) shouldBe Seq(
      ("attachment", Some("x.png"), Some(BacklogAttachment(Some(8), "x.png"))),
      ("attachment", Some("X.png"), Some(BacklogAttachment(Some(9), "X (2).png"))))
    conv().toBacklogComment(task, JootoComment(52, 5, Some(" \n "), None, None, Nil, sender)).optContent shouldBe None
  }

  test("checklist items become child issues only in child-issue mode, one second apart") {
    val d = detail(task.copy(id = 33), Seq(item(71, checked = true), item(72, due = Some("2024-03-06 12:00:00"))))
    // In description mode no child issues are made.
    conv().toChildIssues(d, 100, 2) shouldBe empty
    val children = conv(ChecklistImport.ChildIssue).toChildIssues(d, 100, 2)
    val parent   = Instant.parse("2024-02-22T11:00:00Z").toEpochMilli
    // Each child id is base 100 plus the item id, so 71 becomes 171. The parent is task 33, and
    // with index 2 the children fall 3 s and 4 s after the task's creation time.
    children.map(c => (c.issue.id, c.issue.key, c.issue.parentIssueId, c.created, c.issue.summary.value)) shouldBe Seq(
      (171L, "PRJ-171", Some(33L), new Date(parent + 3000), "Item 71"), (172L, "PRJ-172", Some(33L), new Date(parent + 4000), "Item 72"))
    // A checked item becomes a closed child; an unchecked one takes its task's list status.
    children.map(_.issue.status.name.value) shouldBe Seq(RawJooto.ClosedStatusName.value, "To do")
    children(1).issue.dueDate shouldBe Some("2024-03-06")
    JootoConverter.childIssueIdBase(Nil) shouldBe 1L
    // The base is one above the largest task id, or 1 when there are no tasks.
    JootoConverter.childIssueIdBase(Seq(task.copy(id = 500), task)) shouldBe 501L
  }

  test("attachment names: case- and composition-blind collisions are numbered, a long numbered one cut to 255 bytes") {
    def names(ns: String*) = {
      val m = JootoConverter.attachmentNames(ns.zipWithIndex.map { case (n, i) => att(i.toLong, n) })
      ns.indices.map(i => m(i.toLong))
    }
    // é written as one code point and as e plus a combining accent collide, and so do ß and SS; a
    // dotfile with no extension gets its number at the end.
    names("report.pdf", "Report.pdf", "REPORT.PDF", "caf\u00e9.txt", "cafe\u0301.txt", "Straße.md", "STRASSE.md", ".env", ".env") shouldBe
      Seq("report.pdf", "Report (2).pdf", "REPORT (3).PDF", "caf\u00e9.txt", "cafe\u0301 (2).txt", "Straße.md", "STRASSE (2).md", ".env", ".env (2)")
    // "あ" takes 3 bytes in UTF-8, so 82 of them (246 bytes) plus the 8 bytes of " (2).pdf" make
    // 254. With 83 the name would reach 257 bytes, over the 255-byte limit, so it is cut to 82.
    val long = "あ" * 100 + ".pdf"
    val cut  = names(long, long)
    cut(1) shouldBe "あ" * 82 + " (2).pdf"
  }

  test("hours read h:mm or a decimal and keep only positive finite durations") {
    // Input is trimmed, and h:mm counts minutes as sixtieths of an hour, so "0:45" is 0.75.
    Seq("1:30", " 0:45 ", "2.5").map(v => JootoConverter.toHours(Some(v))) shouldBe Seq(Some(1.5f), Some(0.75f), Some(2.5f))
    // Zero, negative, three-part, non-numeric, infinite, NaN and blank values all give None.
    all(Seq("0:00", "-1", "1:2:3", "abc", "Infinity", "NaN", " ").map(v => JootoConverter.toHours(Some(v)))) shouldBe None
    JootoConverter.toHours(None) shouldBe None
  }
}
