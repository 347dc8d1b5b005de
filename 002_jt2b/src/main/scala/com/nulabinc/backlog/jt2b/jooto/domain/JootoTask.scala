/*
 * Immutable task record tied to a board and a list by required ids. Dates, effort, actual and
 * status stay optional raw strings, and categories are embedded objects.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoTask(
  id: Long,
  taskNumber: Option[Long],
  name: String,
  description: Option[String],
  assignedUserIds: Seq[Long],
  createdAt: Option[String],
  updatedAt: Option[String],
  startDateTime: Option[String],
  deadlineDateTime: Option[String],
  boardId: Long,
  listId: Long,
  creatorId: Option[Long],
  categories: Seq[JootoCategory],
  effort: Option[String],
  actual: Option[String],
  archived: Boolean,
  status: Option[String]
)
