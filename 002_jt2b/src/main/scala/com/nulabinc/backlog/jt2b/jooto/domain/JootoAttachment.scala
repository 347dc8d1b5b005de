/*
 * Holds one attachment record with optional links to a board, task, comment and owner.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoAttachment(
  id: Long,
  boardId: Option[Long],
  taskId: Option[Long],
  commentId: Option[Long],
  ownerId: Option[Long],
  name: Option[String],
  contentType: Option[String],
  uploadedAt: Option[String],
  url: Option[String] = None
) {

  /**
   * True when commentId is None or Some(0); Some(5) gives false.
   */
  def belongsToTask: Boolean = commentId.forall(_ == 0)

  /**
   * Falls back to "attachment-<id>" when name is missing or empty, so id 7 gives "attachment-7".
   */
  def fileName: String = name.filter(_.nonEmpty).getOrElse(s"attachment-$id")
}
