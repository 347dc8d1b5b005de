/*
 * One checklist entry with checked state, assignee ids and optional date-time strings.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoChecklistItem(
  id: Long,
  content: String,
  checked: Boolean,
  assignedUserIds: Seq[Long],
  startDateTime: Option[String],
  deadlineDateTime: Option[String]
)
