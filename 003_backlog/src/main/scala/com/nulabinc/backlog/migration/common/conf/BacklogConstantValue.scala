package com.nulabinc.backlog.migration.common.conf

import com.nulabinc.backlog4j.Project.IssueTypeColor

object BacklogConstantValue {

  /** The role of a user the migration adds: a normal user. */
  val USER_ROLE: Int = 2

  val ISSUE_TYPE_COLOR: IssueTypeColor = IssueTypeColor.Color7

  /** The `field` of a change log, as Backlog names it. */
  object ChangeLog {
    val ATTACHMENT: String = "attachment"
    val STATUS: String     = "status"
    val ASSIGNER: String   = "assigner"
  }
}
