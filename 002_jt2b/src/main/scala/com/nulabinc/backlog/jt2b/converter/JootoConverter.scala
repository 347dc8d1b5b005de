/*
 * Converts one exported Jooto board into Backlog migration objects: the project, a single default
 * issue type, categories, issues with attachments, comments, status comments and, in child-issue
 * checklist mode, one child issue per checklist item. Every conversion that touches a user id also
 * registers it with the shared MappingCollector, so that collector fills up with users as a side
 * effect of conversion. userOf then names each user from the mapping users, then from the
 * collector, then from the bare id. The companion object deduplicates attachment file names,
 * numbers exported statuses and child issue ids, and parses effort strings into hours.
 */
package com.nulabinc.backlog.jt2b.converter

import java.nio.charset.StandardCharsets
import java.util.{Date, Locale}

import com.nulabinc.backlog.jt2b.exporter.conf.ChecklistImport
import com.nulabinc.backlog.jt2b.jooto.domain._
import com.nulabinc.backlog.jt2b.mapping.collector.MappingCollector
import com.nulabinc.backlog.jt2b.mapping.domain.JootoMappingUser
import com.nulabinc.backlog.migration.common.conf.BacklogConstantValue
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.utils.{DateUtil, FileUtil, Logging}
import com.nulabinc.backlog4j.Project.CustomStatusColor
import com.osinka.i18n.Messages

import scala.collection.mutable

/**
 * Converts Jooto domain objects into the shared Backlog domain
 * (`BacklogIssue`, `BacklogProject`, ...).
 */
class JootoConverter(
  projectKey: String,
  lists: Seq[JootoList],
  users: Seq[JootoMappingUser],
  collector: MappingCollector,
  checklistImport: ChecklistImport = ChecklistImport.default
) extends Logging {

  /**
   * One localized name serves the issue type and every issue and child issue, so they always
   * match.
   */
  val defaultIssueTypeName: String = Messages("jooto.issue_type.default")(userLang)

  /**
   * Lookup tables built once; if ids repeat, toMap keeps the last entry.
   */
  private val listNamesById  = lists.map(l => l.id -> l.name).toMap
  private val archivedListIds = lists.filter(_.archived).map(_.id).toSet
  private val usersById       = users.map(u => u.id -> u).toMap

  /**
   * Every issue and child issue gets this priority; Jooto tasks carry none here.
   */
  private val DefaultPriorityName = "Normal"

  /**
   * Only the name and key vary per board; the positional flags and the "markdown" format string
   * are the same for every board, and descriptions below are written in markdown syntax.
   */
  def toBacklogProject(board: JootoBoard): BacklogProject = {
    BacklogProject(
      None,
      board.title,
      projectKey,
      true,
      true,
      "markdown",
      false,
      false,
      false,
      false,
      false,
      true,
      false,
      false,
      false,
      false,
      true
    )
  }

  def toBacklogIssueType: BacklogIssueType = {
    BacklogIssueType(
      id = None,
      name = defaultIssueTypeName,
      color = BacklogConstantValue.ISSUE_TYPE_COLOR.getStrValue,
      templateSummary = false
    )
  }

  def toBacklogIssueCategory(category: JootoCategory): BacklogIssueCategory = {
    BacklogIssueCategory(id = None, name = category.name, displayOrder = false)
  }

  /**
   * The first assignee becomes the assigned user, and all of them are listed in the description
   * only when there are two or more. Only attachments that belong to the task itself are attached,
   * with names deduplicated within that set. The creator is also recorded as the updater.
   */
  def toBacklogIssue(detail: JootoTaskDetail): BacklogIssue = {
    val task = detail.task
    // Only ids returned by the collector are turned into users.
    val assignees       = collector.addAll(task.assignedUserIds).map(userOf)
    val optCreatedUser  = collector.add(task.creatorId).map(userOf)
    val taskAttachments = detail.attachments.filter(_.belongsToTask)
    // Maps attachment id to its deduplicated name.
    val attachmentNames = JootoConverter.attachmentNames(taskAttachments)

    BacklogIssue(
      ticketType    = "issue",
      id            = task.id,
      key           = issueKeyOf(task),
      summary       = BacklogIssueSummary(summaryOf(task), summaryOf(task)),
      parentIssueId = None,
      description   = descriptionOf(detail, assignees),
      startDate     = JootoDate.dateFormat(task.startDateTime),
      dueDate       = JootoDate.dateFormat(task.deadlineDateTime),
      estimatedHours = JootoConverter.toHours(task.effort),
      actualHours    = JootoConverter.toHours(task.actual),
      issueType     = Some(defaultIssueTypeName),
      status        = statusOf(task),
      categoryNames = categoryNamesOf(task),
      versionNames  = Seq.empty,
      milestoneName = Seq.empty,
      priorityName  = DefaultPriorityName,
      optAssignedUser = assignees.headOption,
      attachments     = taskAttachments.map(a => toBacklogAttachment(a, attachmentNames(a.id))),
      sharedFiles     = Seq.empty,
      stars           = Seq.empty,
      customFields     = Seq.empty,
      operation        = BacklogOperation(
        optCreatedUser = optCreatedUser,
        createdDate    = JootoDate.isoFormat(task.createdAt),
        optUpdatedUser = optCreatedUser,
        updatedDate    = JootoDate.isoFormat(task.updatedAt)
      )
    )
  }

  /**
   * Imported as a plain comment. Mentioned users and the sender are
   * registered with the collector.
   */
  def toBacklogComment(task: JootoTask, comment: JootoComment): BacklogComment = {
    // Mentions are registered with their labels before the content is resolved; mentions without
    // an id are skipped.
    comment.mentionedUsers.foreach { mention =>
      mention.id.foreach(id => collector.add(id, mention.label))
    }
    // Names are deduplicated among this comment's attachments only, and each attachment becomes a
    // change log entry rather than content.
    val attachmentNames = JootoConverter.attachmentNames(comment.attachments)
    // Trimmed content that is blank becomes None instead of an empty comment.
    BacklogComment(
      id = "comment",
      issueId = Some(task.id),
      optContent = comment.content
        .map(_.trim)
        .filter(_.nonEmpty)
        .map(JootoMentions.resolve(_, comment.mentionedUsers)),
      changeLogs = comment.attachments.map(a => attachmentChangeLog(a, attachmentNames(a.id))),
      notifications = Seq.empty,
      optCreatedUser = collector.addSender(comment.sender).map(userOf),
      created = JootoDate.isoFormat(comment.createdAt)
    )
  }

  /**
   * A lone status comment carrying only the task's status, dated when the
   * status changed.
   */
  def toStatusComment(detail: JootoTaskDetail): BacklogComment = {
    val task = detail.task
    // Dated by statusChangedAt, so the status lands after the task's last recorded activity.
    BacklogComment.statusComment(
      id = Some(task.id),
      content = None,
      optStatus = Some(statusOf(task).name),
      optCreatedUser = collector.add(task.creatorId).map(userOf),
      created = Some(DateUtil.isoFormat(statusChangedAt(detail)))
    )
  }

  /**
   * When the task reached its status: the latest activity the export
   * captured (the task edit or its last comment), falling back to its creation.
   */
  def statusChangedAt(detail: JootoTaskDetail): Date = {
    // Example: edited at 10:00 with a comment at 12:00 gives 12:00. If no candidate yields a date,
    // the creation time is used, or the current time when that is missing too.
    val candidates = detail.task.updatedAt :: detail.task.createdAt ::
      detail.comments.map(_.createdAt).toList
    JootoDate.latest(candidates).getOrElse(JootoDate.orNow(detail.task.createdAt))
  }

  def toBacklogAttachment(attachment: JootoAttachment, name: String): BacklogAttachment = {
    BacklogAttachment(id = Some(attachment.id), name = name)
  }

  private def attachmentChangeLog(attachment: JootoAttachment,
                                  name: String): BacklogChangeLog = {
    // The new value is the original file name, while the attached BacklogAttachment carries the
    // deduplicated name.
    BacklogChangeLog(
      BacklogConstantValue.ChangeLog.ATTACHMENT,
      None,
      Some(attachment.fileName),
      Some(toBacklogAttachment(attachment, name)),
      None,
      None,
      false
    )
  }

  /**
   * Example: id 42 with no mapping entry and no collector name is named "42" with an empty email;
   * a mapping entry with an empty name also falls through to the collector.
   */
  private def userOf(id: Long): BacklogUser = {
    val info = usersById.get(id)
    RawJooto.user(
      id = id,
      name = info.map(_.name).filter(_.nonEmpty).orElse(collector.nameOf(id)).getOrElse(id.toString),
      email = info.map(_.email).getOrElse("")
    )
  }

  /**
   * A task counts as archived if it is archived itself or sits in an archived list.
   */
  def isArchived(task: JootoTask): Boolean =
    task.archived || archivedListIds.contains(task.listId)

  private def statusOf(task: JootoTask): BacklogStatus =
    // Archived tasks are closed whatever list they sit in; others get a status keyed by their list
    // id.
    if (isArchived(task)) {
      RawJooto.closedStatus
    } else {
      RawJooto.status(task.listId, listNameOf(task))
    }

  private def categoryNamesOf(task: JootoTask): Seq[String] = {
    val names = task.categories.map(_.name)
    // Archived tasks also get the archived marker category; distinct drops it if the task already
    // has one of that name.
    val all   = if (isArchived(task)) names :+ RawJooto.ArchivedCategoryName else names
    all.distinct
  }

  private def listNameOf(task: JootoTask): String =
    // A list that is unknown or has an empty name is shown by its id.
    listNamesById.get(task.listId).filter(_.nonEmpty).getOrElse(task.listId.toString)

  private def issueKeyOf(task: JootoTask): String =
    // Example: key "PRJ" and task number 7 give "PRJ-7"; with no task number and id 1234,
    // "PRJ-1234".
    s"$projectKey-${task.taskNumber.getOrElse(task.id)}"

  private def summaryOf(task: JootoTask): String = {
    // A null or blank name falls back to a generated summary with the task id.
    Option(task.name)
      .map(_.trim)
      .filter(_.nonEmpty)
      .getOrElse(s"Jooto task ${task.id}")
  }

  /**
   * Unless checklist items become child issues, the checklists are written
   * into the description; the assignees follow.
   */
  private def descriptionOf(detail: JootoTaskDetail,
                            assignees: Seq[BacklogUser]): String = {
    // In child-issue mode the checklists become child issues, so they are left out here to avoid
    // duplication.
    val checklists =
      if (checklistImport == ChecklistImport.ChildIssue) None
      else checklistSection(detail.checklists)
    val above   = Seq(detail.task.description.map(_.trim).filter(_.nonEmpty), checklists).flatten
    // The assignee block gets a horizontal rule only when text sits above it.
    val blocks  = above ++ assigneesSection(assignees, ruled = above.nonEmpty)
    // Blocks are separated by blank lines; with no blocks the description is empty.
    blocks.mkString("\n\n")
  }

  /** The notional child issues for a task's checklist items, ids offset from idBase. */
  def toChildIssues(detail: JootoTaskDetail, idBase: Long, timelineIndex: Int): Seq[JootoChildIssue] = {
    // Other checklist modes produce no child issues.
    if (checklistImport != ChecklistImport.ChildIssue) {
      Seq.empty
    } else {
      val parentCreated = JootoDate.orNow(detail.task.createdAt).getTime
      for {
        ((checklist, item), index) <- detail.checklists
          .flatMap(entry => entry.items.map(entry.checklist -> _))
          .zipWithIndex
      } yield {
        // Children are spaced one second apart after the parent's creation, offset by
        // timelineIndex. Example: timelineIndex 3 gives the first item T+4s and the second T+5s.
        val created = new Date(parentCreated + (timelineIndex + index + 1) * 1000L)
        // The child id is idBase plus the item id, so with idBase from childIssueIdBase it sits
        // above every task id.
        toChildIssue(detail.task, checklist, item, idBase + item.id, created)
      }
    }
  }

  /**
   * Dated at the child's creation time, with the child's own status and creator.
   */
  def toChildStatusComment(child: JootoChildIssue): BacklogComment =
    BacklogComment.statusComment(
      id = Some(child.issue.id),
      content = None,
      optStatus = Some(child.issue.status.name),
      optCreatedUser = child.issue.operation.optCreatedUser,
      created = Some(DateUtil.isoFormat(child.created))
    )

  /**
   * Each checklist item becomes a child issue of its task, created and
   * updated at `created`.
   */
  private def toChildIssue(task: JootoTask,
                           checklist: JootoChecklist,
                           item: JootoChecklistItem,
                           issueId: Long,
                           created: Date): JootoChildIssue = {
    // Same registration as for tasks, so item assignees and the task creator end up in the
    // collector.
    val assignees      = collector.addAll(item.assignedUserIds).map(userOf)
    val optCreatedUser = collector.add(task.creatorId).map(userOf)
    val summary        = summaryOf(item)
    // A checked item is closed; otherwise it shares the task's status. Only the archived marker is
    // copied from the task's categories, and there are no hours or attachments.
    val issue = BacklogIssue(
      ticketType    = "issue",
      id            = issueId,
      key           = s"$projectKey-$issueId",
      summary       = BacklogIssueSummary(summary, summary),
      parentIssueId = Some(task.id),
      description   = childDescriptionOf(checklist, assignees),
      startDate     = JootoDate.dateFormat(item.startDateTime),
      dueDate       = JootoDate.dateFormat(item.deadlineDateTime),
      estimatedHours   = None,
      actualHours      = None,
      issueType        = Some(defaultIssueTypeName),
      status           = if (item.checked) RawJooto.closedStatus else statusOf(task),
      categoryNames    = if (isArchived(task)) Seq(RawJooto.ArchivedCategoryName) else Seq.empty,
      versionNames     = Seq.empty,
      milestoneName    = Seq.empty,
      priorityName     = DefaultPriorityName,
      optAssignedUser  = assignees.headOption,
      attachments      = Seq.empty,
      sharedFiles      = Seq.empty,
      stars            = Seq.empty,
      customFields     = Seq.empty,
      operation        = BacklogOperation(
        optCreatedUser = optCreatedUser,
        createdDate    = Some(DateUtil.isoFormat(created)),
        optUpdatedUser = optCreatedUser,
        updatedDate    = Some(DateUtil.isoFormat(created))
      )
    )
    // Keeps the creation date beside the issue for toChildStatusComment.
    JootoChildIssue(issue, created)
  }

  private def summaryOf(item: JootoChecklistItem): String = {
    // A null or blank item text falls back to a generated summary with the item id.
    Option(item.content)
      .map(_.trim)
      .filter(_.nonEmpty)
      .getOrElse(s"Jooto checklist item ${item.id}")
  }

  private def childDescriptionOf(checklist: JootoChecklist,
                                 assignees: Seq[BacklogUser]): String = {
    // A non-blank title is prefixed with a localized checklist label.
    val title = Option(checklist.title)
      .map(_.trim)
      .filter(_.nonEmpty)
      .map(title => Messages("jooto.description.checklist")(userLang) + ": " + title)
    val above = title.toSeq
    (above ++ assigneesSection(assignees, above.nonEmpty)).mkString("\n\n")
  }

  /** Assignees listed at task level: a single one is left to the assignee field. */
  private def assigneesSection(assignees: Seq[BacklogUser], ruled: Boolean): Option[String] =
    // With no assignees nothing is shown, and a single one is covered by the assignee field alone.
    if (assignees.sizeIs < 2) {
      None
    } else {
      val rule    = if (ruled) "---\n\n" else ""
      val heading = Messages("jooto.description.assignees")(userLang)
      // Two trailing spaces before the newline make a markdown hard line break, keeping one user
      // per line.
      val lines   = assignees.map(mentionOf).mkString("  \n")
      Some(s"$rule### $heading\n\n$lines")
    }

  private def checklistSection(
    checklists: Seq[JootoChecklistWithItems]
  ): Option[String] = {
    // A checklist is kept if it has items or a non-empty title; when none qualify the whole
    // section is dropped.
    val populated = checklists.filter(entry =>
      entry.items.nonEmpty || Option(entry.checklist.title).exists(_.nonEmpty))
    if (populated.isEmpty) {
      None
    } else {
      val body = populated
        .map { entry =>
          val title = Option(entry.checklist.title)
            .map(_.trim)
            .filter(_.nonEmpty)
          val items = entry.items.map { item =>
            // Markdown task-list box: "x" for checked items, a space otherwise.
            val box     = if (item.checked) "x" else " "
            val details = itemDetails(item).map(" " + _).getOrElse("")
            s"- [$box] ${item.content}$details"
          }
          (title.map(t => s"**$t**").toSeq ++ items).mkString("\n")
        }
        .mkString("\n\n")
      Some("### " + Messages("jooto.description.checklists")(userLang) + "\n\n" + body)
    }
  }

  private def itemDetails(item: JootoChecklistItem): Option[String] = {
    // Building the description also registers item assignees with the collector.
    val assignees = collector.addAll(item.assignedUserIds).map(userOf)
    // Parts appear in a fixed order (assignees, start, due), and absent ones are skipped.
    val parts = Seq(
      Option(assignees)
        .filter(_.nonEmpty)
        .map(users => labelled("item_assignees", users.map(mentionOf).mkString(", "))),
      JootoDate.dateFormat(item.startDateTime).map(labelled("item_start", _)),
      JootoDate.dateFormat(item.deadlineDateTime).map(labelled("item_due", _))
    ).flatten
    if (parts.isEmpty) {
      None
    } else {
      val separator = Messages("jooto.description.item_separator")(userLang)
      // Parts are joined with a localized separator and wrapped in a localized details template.
      Some(Messages("jooto.description.item_details", parts.mkString(separator))(userLang))
    }
  }

  private def labelled(key: String, value: String): String =
    Messages(s"jooto.description.$key")(userLang) + ": " + value

  private def mentionOf(user: BacklogUser): String =
    // Uses a mention when RawJooto finds an id for the user, otherwise the plain name.
    RawJooto.userIdOf(user)
      .map(id => RawJooto.mention(id, user.name))
      .getOrElse(user.name)
}

/**
 * Pairs a child issue with its creation date for its status comment.
 */
case class JootoChildIssue(issue: BacklogIssue, created: Date)

object JootoConverter {

  /**
   * File names for attachments, kept distinct within the given list: a
   * repeated name gets a numbered suffix.
   */
  def attachmentNames(attachments: Seq[JootoAttachment]): Map[Long, String] = {
    // Shared across the loop, so the first occurrence of a name keeps it unchanged.
    val taken = mutable.Set[String]()
    attachments.map { attachment =>
      val base = FileUtil.clean(attachment.fileName)
      var name = base
      // add returns false when the key is already taken, which triggers numbering.
      if (!taken.add(collisionKey(name))) {
        // Tries (2), (3) and so on until a free key is found; the iterator is unbounded, so find
        // always succeeds. Example: "a.txt", "A.TXT", "a.txt" become "a.txt", "A (2).TXT", "a
        // (3).txt", because "a (2).txt" collides with "A (2).TXT".
        name = Iterator.from(2).map(numbered(base, _))
          .find(candidate => taken.add(collisionKey(candidate))).get
      }
      attachment.id -> name
    }.toMap
  }

  /** Comparison is case-insensitive as well as composition-blind. */
  private def collisionKey(name: String): String =
    // Normalizes to NFC, then folds case through lower, upper and lower again, so names differing
    // only by composition or case share one key.
    java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFC)
      .toLowerCase(Locale.ROOT).toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT)

  /** The longest file name, counted in bytes. */
  private val MaxNameBytes = 255

  private def numbered(name: String, index: Int): String = {
    val dot            = name.lastIndexOf('.')
    // A name with no dot, or only a leading dot, has no extension. Example: "report.tar.gz" with
    // index 2 becomes "report.tar (2).gz".
    val (stem, suffix) = if (dot <= 0) (name, "") else name.splitAt(dot)
    val tail           = s" ($index)$suffix"
    // Only the stem is shortened, so the suffix and number always survive within MaxNameBytes.
    val room           = MaxNameBytes - utf8Length(tail)
    fitUtf8(stem, room) + tail
  }

  private def utf8Length(s: String): Int = s.getBytes(StandardCharsets.UTF_8).length

  /**
   * Cuts `s` to at most `bytes` UTF-8 bytes, on a code point boundary.
   * Counted in bytes rather than characters, as a Japanese name spends three
   * per character.
   */
  private def fitUtf8(s: String, bytes: Int): String = {
    // Short enough already: returned unchanged.
    if (utf8Length(s) <= bytes) {
      return s
    }
    var end  = 0
    var used = 0
    var stop = false
    // Walks whole code points so a surrogate pair is never split. Example: a limit of 7 bytes on
    // three 3-byte characters keeps the first two, 6 bytes.
    while (!stop && end < s.length) {
      val next = s.offsetByCodePoints(end, 1)
      val size = utf8Length(s.substring(end, next))
      if (used + size > bytes) stop = true
      else { used += size; end = next }
    }
    s.substring(0, end)
  }

  /** Where a task's notional child issues may start counting, clear of the tasks. */
  def childIssueIdBase(tasks: Seq[JootoTask]): Long =
    // Example: task ids 5 and 12 give 13; an empty list gives 1.
    if (tasks.isEmpty) 1L else tasks.map(_.id).max + 1L

  /** Assigns status ids (from 1) and their display order. */
  def toExportedStatuses(statusNames: Seq[BacklogStatusName]): Seq[BacklogCustomStatus] = {
    // Example: the first status gets id 1 and order 3001, the second id 2 and order 3002.
    statusNames.zipWithIndex.map {
      case (name, index) =>
        BacklogCustomStatus(
          id           = index + 1L,
          name         = name,
          order        = 3000 + index + 1,
          colorCodeHex = statusColor(index)
        )
    }
  }

  /** Every custom status colour, rotated through by index. */
  private val Colors: Seq[String] =
    // Taken from the backlog4j custom status colour enum, in its declared order.
    CustomStatusColor.values().toIndexedSeq.map(_.getStrValue)

  /**
   * Colours repeat once the index passes the number available.
   */
  def statusColor(index: Int): String = Colors(index.abs % Colors.size)

  /**
   * Reads `"h:mm"` as decimal hours. Accepts a plain decimal too, and drops
   * anything that isn't a positive duration.
   */
  def toHours(value: Option[String]): Option[Float] = {
    // Example: "1:30" gives 1.5, "2.25" gives 2.25, and "0:00", "abc" or "1:2:3" give None; blank
    // or absent input gives None.
    value.map(_.trim).filter(_.nonEmpty).flatMap { text =>
      val hours = text.split(":") match {
        case Array(h, m) =>
          for {
            hh <- scala.util.Try(h.trim.toFloat).toOption
            mm <- scala.util.Try(m.trim.toFloat).toOption
          } yield hh + mm / 60f
        case _ => scala.util.Try(text.toFloat).toOption
      }
      // Keeps only positive, finite results; NaN fails the comparison and is dropped as well.
      hours.filter(h => h > 0f && !h.isInfinite)
    }
  }
}
