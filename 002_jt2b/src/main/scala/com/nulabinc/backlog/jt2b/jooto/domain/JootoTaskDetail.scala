/*
 * Bundles a task with its comments, checklists and attachments.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoTaskDetail(
  task: JootoTask,
  comments: Seq[JootoComment],
  checklists: Seq[JootoChecklistWithItems],
  attachments: Seq[JootoAttachment]
)
