/*
 * Turns a backlog4j Issue and its comments into a BacklogIssue and renders it as pretty-printed
 * JSON through spray-json and BacklogJsonProtocol. Before building anything, getIssue adds the
 * issue's type, category, version, milestone and custom field names to the collections held by the
 * shared UsingProperty. Most fields are then set to their value at creation: when
 * IssueInitialValue finds a change log for that field among the comments, the change log's
 * original value is used instead of the issue's current value. Custom fields are first mapped by
 * their concrete backlog4j class and then restored the same way. Notified users are taken only
 * from comments that carry an issue-create notification.
 */
package com.nulabinc.backlog.exporter.service

import java.text.SimpleDateFormat
import java.util.Date

import com.nulabinc.backlog.exporter.actor.UsingProperty
import com.nulabinc.backlog.migration.conf.BacklogProperty
import com.nulabinc.backlog.migration.domain._
import com.nulabinc.backlog.migration.service.IssueService
import com.nulabinc.backlog.migration.utils.Logging
import com.nulabinc.backlog4j.CustomField.FieldType
import com.nulabinc.backlog4j.internal.json.customFields._
import com.nulabinc.backlog4j.{ChangeLog, CustomField, Issue, IssueComment}
import spray.json._

/**
 * Each marshall call adds to the collections in usingProperty, so the same UsingProperty gathers
 * names across every issue marshalled with this instance.
 */
class BacklogIssueMarshaller(usingProperty: UsingProperty, issueService: IssueService) extends Logging {

  import scala.collection.JavaConverters._
  import com.nulabinc.backlog.migration.domain.BacklogJsonProtocol._

  /**
   * The BacklogIssue is returned as a BacklogEvent, so serialisation goes through the BacklogEvent
   * format from BacklogJsonProtocol.
   */
  def marshall(issue: Issue, comments: Seq[IssueComment]): String = {
    getIssue(issue, comments).toJson.prettyPrint
  }

  private[this] def getIssue(issue: Issue, comments: Seq[IssueComment]): BacklogEvent = {
    // The names recorded here are the issue's current values, not the creation-time values used
    // below. Milestone names are added to versionNames along with version names.
    usingProperty.issueTypeNames += issue.getIssueType.getName
    issue.getCategory.asScala.foreach({ category => usingProperty.categoryNames += category.getName })
    issue.getVersions.asScala.foreach({ version => usingProperty.versionNames += version.getName })
    issue.getMilestone.asScala.foreach({ milestone => usingProperty.versionNames += milestone.getName })
    issue.getCustomFields.asScala.foreach({ customField => usingProperty.customFieldSettingNames += customField.getName })

    // Shared files are only logged here; they are still exported through sharedFiles below.
    if (issue.getSharedFiles.asScala.nonEmpty) {
      logger.debug("[SharedFiles]issue shared files not empty.")
    }

    // status is taken from the issue's current status; no change log is consulted for it.
    BacklogIssue(
      class_ = "issue",
      id = issue.getId,
      issueKey = Some(issue.getIssueKey),
      summary = summary(issue, comments),
      parentIssueId = parentIssueId(issue, comments),
      description = description(issue, comments),
      startDate = startDate(issue, comments),
      dueDate = dueDate(issue, comments),
      estimatedHours = estimatedHours(issue, comments),
      actualHours = actualHours(issue, comments),
      issueType = issueTypeName(issue, comments),
      status = issue.getStatus.getName,
      category = categoryNames(issue, comments),
      versions = versionNames(issue, comments),
      milestone = milestoneNames(issue, comments),
      priority = priorityName(issue, comments),
      assignee = assigneeUserId(issue, comments),
      sharedFiles = issue.getSharedFiles.asScala.map(getBacklogSharedFile),
      customFields = issue.getCustomFields.asScala.flatMap(getBacklogCustomField).map(customField).map(_(comments)),
      notifications = getBacklogNotifiedUserIdsInComments(comments),
      operation = getBacklogOperation(issue)
    )
  }

  /**
   * If a summary change log exists but its original value is null, the summary becomes "" rather
   * than the current summary.
   */
  private[this] def summary(issue: Issue, comments: Seq[IssueComment]): String = {
    new IssueInitialValue(BacklogProperty.ChangeLog.SUMMARY).findChangeLog(comments) match {
      case Some(changeLog) => Option(changeLog.getOriginalValue).getOrElse("")
      case _ => issue.getSummary
    }
  }

  /**
   * The change log holds an issue key, not an id, so issueService.issueOfKey resolves it. For
   * example, an original value of "PRJ-12" becomes the id of issue PRJ-12, while "" or null means
   * there was no parent at creation and gives None.
   */
  private[this] def parentIssueId(issue: Issue, comments: Seq[IssueComment]): Option[Long] = {
    new IssueInitialValue(BacklogProperty.ChangeLog.PARENT_ISSUE).findChangeLog(comments) match {
      case Some(changeLog) => Option(changeLog.getOriginalValue) match {
        case Some(value) if value.nonEmpty => Some(issueService.issueOfKey(value).getId.toLong)
        case _ => None
      }
      case _ => Option(issue.getParentIssueId).map(_.longValue)
    }
  }

  /**
   * As with summary, a change log with a null original value gives "".
   */
  private[this] def description(issue: Issue, comments: Seq[IssueComment]): String = {
    new IssueInitialValue(BacklogProperty.ChangeLog.DESCRIPTION).findChangeLog(comments) match {
      case Some(changeLog) => Option(changeLog.getOriginalValue).getOrElse("")
      case _ => issue.getDescription
    }
  }

  /**
   * An original value from a change log is returned as the stored string, while the current start
   * date is formatted with DATE_FORMAT.
   */
  private[this] def startDate(issue: Issue, comments: Seq[IssueComment]): Option[String] = {
    new IssueInitialValue(BacklogProperty.ChangeLog.START_DATE).findChangeLog(comments) match {
      case Some(changeLog) => Option(changeLog.getOriginalValue)
      case _ => Option(issue.getStartDate).map({ date => dateFormat(date) })
    }
  }

  /**
   * Uses the LIMIT_DATE change log key; otherwise it behaves the same as startDate.
   */
  private[this] def dueDate(issue: Issue, comments: Seq[IssueComment]): Option[String] = {
    new IssueInitialValue(BacklogProperty.ChangeLog.LIMIT_DATE).findChangeLog(comments) match {
      case Some(changeLog) => Option(changeLog.getOriginalValue)
      case _ => Option(issue.getDueDate).map({ date => dateFormat(date) })
    }
  }

  /**
   * An original value of "2.5" gives Some(2.5f) and "" gives None. Text that is not a number makes
   * toFloat throw a NumberFormatException, which aborts marshalling.
   */
  private[this] def estimatedHours(issue: Issue, comments: Seq[IssueComment]): Option[Float] = {
    new IssueInitialValue(BacklogProperty.ChangeLog.ESTIMATED_HOURS).findChangeLog(comments) match {
      case Some(changeLog) => Option(changeLog.getOriginalValue).filter(_.nonEmpty).map(_.toFloat)
      case _ => Option(issue.getEstimatedHours).map({ estimatedHours => estimatedHours.floatValue })
    }
  }

  private[this] def actualHours(issue: Issue, comments: Seq[IssueComment]): Option[Float] = {
    new IssueInitialValue(BacklogProperty.ChangeLog.ACTUAL_HOURS).findChangeLog(comments) match {
      case Some(changeLog) => Option(changeLog.getOriginalValue).filter(_.nonEmpty).map(_.toFloat)
      case _ => Option(issue.getActualHours).map({ actualHours => actualHours.floatValue })
    }
  }

  /**
   * Unlike summary, a null original value gives None here instead of falling back to the current
   * type name.
   */
  private[this] def issueTypeName(issue: Issue, comments: Seq[IssueComment]): Option[String] = {
    new IssueInitialValue(BacklogProperty.ChangeLog.ISSUE_TYPE).findChangeLog(comments) match {
      case Some(changeLog) => Option(changeLog.getOriginalValue)
      case _ => Some(issue.getIssueType.getName)
    }
  }

  /**
   * Every COMPONENT change log contributes its original value, and null values are skipped. The
   * current categories are used only when no such change log exists.
   */
  private[this] def categoryNames(issue: Issue, comments: Seq[IssueComment]): Seq[String] = {
    new IssueInitialValue(BacklogProperty.ChangeLog.COMPONENT).findChangeLogs(comments) match {
      case changeLogs if changeLogs.isEmpty => issue.getCategory.asScala.map { category => category.getName }
      case changeLogs => changeLogs.flatMap(changeLog => Option(changeLog.getOriginalValue))
    }
  }

  /**
   * Same rule as categoryNames, applied to VERSION change logs and the issue's versions.
   */
  private[this] def versionNames(issue: Issue, comments: Seq[IssueComment]): Seq[String] = {
    new IssueInitialValue(BacklogProperty.ChangeLog.VERSION).findChangeLogs(comments) match {
      case changeLogs if changeLogs.isEmpty => issue.getVersions.asScala.map({ version => version.getName })
      case changeLogs => changeLogs.flatMap(changeLog => Option(changeLog.getOriginalValue))
    }
  }

  /**
   * Same rule again, applied to MILESTONE change logs and the issue's milestones.
   */
  private[this] def milestoneNames(issue: Issue, comments: Seq[IssueComment]): Seq[String] = {
    new IssueInitialValue(BacklogProperty.ChangeLog.MILESTONE).findChangeLogs(comments) match {
      case changeLogs if changeLogs.isEmpty => issue.getMilestone.asScala.map({ milestone => milestone.getName })
      case changeLogs => changeLogs.flatMap(changeLog => Option(changeLog.getOriginalValue))
    }
  }

  /**
   * Returns "" both when a change log's original value is null and when the issue has no priority.
   */
  private[this] def priorityName(issue: Issue, comments: Seq[IssueComment]): String = {
    new IssueInitialValue(BacklogProperty.ChangeLog.PRIORITY).findChangeLog(comments) match {
      case Some(changeLog) => Option(changeLog.getOriginalValue).getOrElse("")
      case _ => Option(issue.getPriority).map({ priority => priority.getName }).getOrElse("")
    }
  }

  /**
   * Without a change log, the current assignee's getName is used; with a change log, its original
   * value is passed through unchanged.
   */
  private[this] def assigneeUserId(issue: Issue, comments: Seq[IssueComment]): Option[String] = {
    new IssueInitialValue(BacklogProperty.ChangeLog.ASSIGNER).findChangeLog(comments) match {
      case Some(changeLog) => Option(changeLog.getOriginalValue)
      case _ => Option(issue.getAssignee).map({ user => user.getName })
    }
  }

  /**
   * Results from all comments are concatenated in comment order. Duplicates are not removed.
   */
  private[this] def getBacklogNotifiedUserIdsInComments(comments: Seq[IssueComment]): Seq[String] = {
    comments.flatMap({ comment => getBacklogNotifiedUserIdsInComment(comment) })
  }

  /**
   * Users whose id is null are dropped by the Option flatMap.
   */
  private[this] def getBacklogNotifiedUserIdsInComment(comment: IssueComment): Seq[String] = {
    if (isIssueCreateComment(comment)) {
      comment.getNotifications.asScala
        .map(notification => notification.getUser.getUserId)
        .flatMap(userId => Option(userId))
    } else {
      Seq.empty
    }
  }

  /**
   * Once the accumulator is true, isIssueCreateChangeLog is no longer called, although the fold
   * still walks the remaining change logs. A comment with no change logs gives false.
   */
  private[this] def isIssueCreateComment(comment: IssueComment): Boolean = {
    comment.getChangeLog.asScala.foldLeft(false) { (b, changeLog) =>
      if (b) true else isIssueCreateChangeLog(changeLog)
    }
  }

  /**
   * A change log without notification info never counts as issue creation.
   */
  private[this] def isIssueCreateChangeLog(changeLog: ChangeLog): Boolean = {
    Option(changeLog.getNotificationInfo) match {
      case Some(notificationInfo) => notificationInfo.getType == BacklogProperty.ChangeLog.NOTIFICATIONINFO_TYPE_ISSUE_CREATE
      case _ => false
    }
  }

  /**
   * Only the user ids and dates are wrapped in Option; getCreatedUser and getUpdatedUser are
   * dereferenced directly. Both timestamps use ISO_FORMAT, not the plain DATE_FORMAT.
   */
  private[this] def getBacklogOperation(issue: Issue): BacklogOperation = {
    BacklogOperation(
      createdUserId = Option(issue.getCreatedUser.getUserId),
      created = Option(issue.getCreated).map({ date => isoFormat(date) }),
      updatedUserId = Option(issue.getUpdatedUser.getUserId),
      updated = Option(issue.getUpdated).map({ date => isoFormat(date) })
    )
  }

  private[this] def getBacklogSharedFile(sharedFile: com.nulabinc.backlog4j.SharedFile): com.nulabinc.backlog.migration.domain.BacklogSharedFile = {
    com.nulabinc.backlog.migration.domain.BacklogSharedFile(dir = sharedFile.getDir, name = sharedFile.getName)
  }

  /**
   * The parameters are curried so getIssue can map this over fields first and apply comments
   * afterwards. Change logs are matched by the custom field's name. For multiple-choice fields,
   * all matching original values replace values; for other fields, the single original value
   * replaces value, and a null original value becomes None.
   */
  private[this] def customField(customField: com.nulabinc.backlog.migration.domain.BacklogCustomField)(comments: Seq[IssueComment]): com.nulabinc.backlog.migration.domain.BacklogCustomField = {
    if (customField.multiple) {
      val initialValues = new IssueInitialValue(customField.name).findChangeLogs(comments) match {
        case changeLogs if changeLogs.isEmpty => customField.values
        case changeLogs => changeLogs.flatMap(changeLog => Option(changeLog.getOriginalValue))
      }
      customField.copy(values = initialValues)
    } else {
      val initialValue = new IssueInitialValue(customField.name).findChangeLog(comments) match {
        case Some(changeLog) => Option(changeLog.getOriginalValue)
        case _ => customField.value
      }
      customField.copy(value = initialValue)
    }
  }

  /**
   * Only the eight listed classes are exported; any other custom field type is dropped by the
   * flatMap in getIssue. Each case calls a builder whose own match accepts exactly that class.
   */
  private[this] def getBacklogCustomField(customField: CustomField): Option[BacklogCustomField] = {
    customField match {
      case _: TextCustomField => Some(getTextCustomField(customField))
      case _: TextAreaCustomField => Some(getTextAreaCustomField(customField))
      case _: NumericCustomField => Some(getNumericCustomField(customField))
      case _: DateCustomField => Some(getDateCustomField(customField))
      case _: SingleListCustomField => Some(getSingleListCustomField(customField))
      case _: MultipleListCustomField => Some(getMultipleListCustomField(customField))
      case _: CheckBoxCustomField => Some(getCheckBoxCustomField(customField))
      case _: RadioCustomField => Some(getRadioCustomField(customField))
      case _ => None
    }
  }

  /**
   * The RuntimeException branch is reached only when this is called with a field of another class,
   * which getBacklogCustomField does not do.
   */
  private[this] def getTextCustomField(customField: CustomField): BacklogCustomField = {
    customField match {
      case textField: TextCustomField => {
        BacklogCustomField(
          name = customField.getName,
          value = Option(textField.getValue),
          multiple = isMultiple(customField),
          values = Seq.empty
        )
      }
      case _ => throw new RuntimeException
    }
  }

  private[this] def getTextAreaCustomField(customField: CustomField): BacklogCustomField = {
    customField match {
      case textAreaCustomField: TextAreaCustomField => {
        BacklogCustomField(
          name = customField.getName,
          value = Option(textAreaCustomField.getValue),
          multiple = isMultiple(customField),
          values = Seq.empty
        )
      }
      case _ => throw new RuntimeException
    }
  }

  /**
   * The numeric value is stored with its toString form.
   */
  private[this] def getNumericCustomField(customField: CustomField): BacklogCustomField = {
    customField match {
      case numericCustomField: NumericCustomField => {
        BacklogCustomField(
          name = customField.getName,
          value = Option(numericCustomField.getValue).map { value => value.toString },
          multiple = isMultiple(customField),
          values = Seq.empty
        )
      }
      case _ => throw new RuntimeException
    }
  }

  /**
   * Date custom fields use the same DATE_FORMAT as the start and due dates.
   */
  private[this] def getDateCustomField(customField: CustomField): BacklogCustomField = {
    customField match {
      case dateCustomField: DateCustomField => {
        BacklogCustomField(
          name = customField.getName,
          value = Option(dateCustomField.getValue).map(date => dateFormat(date)),
          multiple = isMultiple(customField),
          values = Seq.empty
        )
      }
      case _ => throw new RuntimeException
    }
  }

  /**
   * A list selection is exported by the item's name, not its id.
   */
  private[this] def getSingleListCustomField(customField: CustomField): BacklogCustomField = {
    customField match {
      case listCustomField: SingleListCustomField => {
        BacklogCustomField(
          name = customField.getName,
          value = Option(listCustomField.getValue).map(item => item.getName),
          multiple = isMultiple(customField),
          values = Seq.empty
        )
      }
      case _ => throw new RuntimeException
    }
  }

  /**
   * Selections go into values with value left as None. This matches isMultiple returning true, so
   * customField restores them from the full list of change logs.
   */
  private[this] def getMultipleListCustomField(customField: CustomField): BacklogCustomField = {
    customField match {
      case multipleListCustomField: MultipleListCustomField => {
        BacklogCustomField(
          name = customField.getName,
          value = None,
          multiple = isMultiple(customField),
          values = multipleListCustomField.getValue.asScala.map(item => item.getName)
        )
      }
      case _ => throw new RuntimeException
    }
  }

  /**
   * Like the multiple list, checked items go into values by name.
   */
  private[this] def getCheckBoxCustomField(customField: CustomField): BacklogCustomField = {
    customField match {
      case checkBoxCustomField: CheckBoxCustomField => {
        BacklogCustomField(
          name = customField.getName,
          value = None,
          multiple = isMultiple(customField),
          values = checkBoxCustomField.getValue.asScala.map(item => item.getName)
        )
      }
      case _ => throw new RuntimeException
    }
  }

  /**
   * A radio field holds one item and is exported as a single value.
   */
  private[this] def getRadioCustomField(customField: CustomField): BacklogCustomField = {
    customField match {
      case radioCustomField: RadioCustomField => {
        BacklogCustomField(
          name = customField.getName,
          value = Option(radioCustomField.getValue).map(item => item.getName),
          multiple = isMultiple(customField),
          values = Seq.empty
        )
      }
      case _ => throw new RuntimeException
    }
  }

  /**
   * The decision uses getFieldType, not the Java class. MultipleList and CheckBox are true, and
   * every other type is false, which sends it down customField's single-value branch.
   */
  private[this] def isMultiple(customField: CustomField): Boolean = {
    (
      customField.getFieldType == FieldType.MultipleList
        || customField.getFieldType == FieldType.CheckBox
      )
  }

  /**
   * A new SimpleDateFormat is built on every call, so no formatter state is shared between calls;
   * formatting uses the JVM default time zone.
   */
  private[this] def isoFormat(date: Date): String = {
    new SimpleDateFormat(BacklogProperty.ISO_FORMAT).format(date)
  }

  /**
   * This is the plain date pattern used for the start date, the due date and date custom fields.
   */
  private[this] def dateFormat(date: Date): String = {
    new SimpleDateFormat(BacklogProperty.DATE_FORMAT).format(date)
  }

}
