/*
 * Reply held in BacklogDocumentComment.replies; it has the comment's fields except statusId,
 * commentType and nested replies.
 */
package com.nulabinc.backlog.migration.common.domain

case class BacklogDocumentCommentReply(
    optId: Option[String],
    content: String,
    plain: String,
    optCreatedUser: Option[BacklogUser],
    optCreated: Option[String],
    optUpdated: Option[String]
)
