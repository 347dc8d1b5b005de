/*
 * Models the exported events as a sealed pair, so code that reads them can match on a
 * `BacklogIssue` or a `BacklogComment` and cover both. An issue carries its own fields plus its
 * status and an operation record. A comment carries change logs, which record what it altered.
 * `statusComment` builds a comment whose only change log sets a new status, which is the shape the
 * importer reads to decide on a status update.
 */
package com.nulabinc.backlog.migration.common.domain

import com.nulabinc.backlog.migration.common.conf.BacklogConstantValue

/** One exported event: an issue being created, or a comment on one. */
sealed trait BacklogEvent

case class BacklogIssueSummary(value: String, original: String)

case class BacklogOperation(
    optCreatedUser: Option[BacklogUser],
    createdDate: Option[String],
    optUpdatedUser: Option[BacklogUser],
    updatedDate: Option[String]
)

case class BacklogAttachment(id: Option[Long], name: String)

/**
 * `notifiedUsers` defaults to empty, so code that builds an issue may leave it out, and the JSON
 * reader fills it the same way when the key is missing.
 */
case class BacklogIssue(
    ticketType: String,
    id: Long,
    key: String,
    summary: BacklogIssueSummary,
    parentIssueId: Option[Long],
    description: String,
    startDate: Option[String],
    dueDate: Option[String],
    estimatedHours: Option[Float],
    actualHours: Option[Float],
    issueType: Option[String],
    status: BacklogStatus,
    categoryNames: Seq[String],
    versionNames: Seq[String],
    milestoneName: Seq[String],
    priorityName: String,
    optAssignedUser: Option[BacklogUser],
    attachments: Seq[BacklogAttachment],
    sharedFiles: Seq[String],
    stars: Seq[String],
    customFields: Seq[String],
    operation: BacklogOperation,
    notifiedUsers: Seq[BacklogUser] = Seq.empty
) extends BacklogEvent

/**
 * `id` names the kind of event, "comment"; `issueId` is the issue it belongs to.
 */
case class BacklogComment(
    id: String,
    issueId: Option[Long],
    optContent: Option[String],
    changeLogs: Seq[BacklogChangeLog],
    notifications: Seq[BacklogUser],
    optCreatedUser: Option[BacklogUser],
    created: Option[String]
) extends BacklogEvent

object BacklogComment {

  /** A comment that moves the issue to `optStatus`. */
  def statusComment(
      id: Option[Long],
      content: Option[String],
      optStatus: Option[BacklogStatusName],
      optCreatedUser: Option[BacklogUser],
      created: Option[String]
  ): BacklogComment =
    // With no status given, `changeLogs` is empty and the result is a plain comment. `id` is
    // always the literal "comment".
    BacklogComment(
      id = "comment",
      issueId = id,
      optContent = content,
      changeLogs = optStatus.toSeq.map { status =>
        // Only the new value is set, trimmed, so a name " Open " is stored as "Open". The original
        // value, attachment, attribute and notification parts are all None, and no attachment is
        // marked for deletion.
        BacklogChangeLog(BacklogConstantValue.ChangeLog.STATUS, None, Some(status.trimmed), None, None, None, false)
      },
      notifications = Seq.empty,
      optCreatedUser = optCreatedUser,
      created = created
    )
}

/**
 * `field` says what changed. The importer reads `optNewValue` of a status entry and
 * `optAttachmentInfo` of an attachment entry.
 */
case class BacklogChangeLog(
    field: String,
    optOriginalValue: Option[String],
    optNewValue: Option[String],
    optAttachmentInfo: Option[BacklogAttachment],
    optAttributeInfo: Option[String],
    optNotificationInfo: Option[String],
    mustDeleteAttachment: Boolean
)
