/*
 * One comment on a task with its attachments and optional sender. mentionedUsers defaults to
 * empty, so callers may leave it out.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoComment(
  id: Long,
  taskId: Long,
  content: Option[String],
  createdAt: Option[String],
  updatedAt: Option[String],
  attachments: Seq[JootoAttachment],
  sender: Option[JootoCommentSender],
  mentionedUsers: Seq[JootoMentionedUser] = Seq.empty
)
