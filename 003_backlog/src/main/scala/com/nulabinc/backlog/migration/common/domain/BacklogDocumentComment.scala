/*
 * Immutable case class for one document comment: an optional id, status id, two text fields, a
 * type string, an optional author and timestamps, plus its replies.
 */
package com.nulabinc.backlog.migration.common.domain

case class BacklogDocumentComment(
    optId: Option[String],
    statusId: Long,
    content: String,
    plain: String,
    commentType: String,
    optCreatedUser: Option[BacklogUser],
    optCreated: Option[String],
    optUpdated: Option[String],
    replies: Seq[BacklogDocumentCommentReply]
)
