/*
 * Turns a StatusBudget.Plan into console text: a one-line localized budget summary, or a
 * multi-line limit error listing the statuses to create.
 */
package com.nulabinc.backlog.jt2b.cli

import com.nulabinc.backlog.jt2b.mapping.StatusBudget
import com.nulabinc.backlog.migration.common.utils.Logging
import com.osinka.i18n.Messages

/**
  * Jooto-specific console messages
  */
object ConsoleMessagesJooto extends Logging {

  /**
   * Arguments fill the message's placeholders in order: count to create, the cap, then what
   * remains.
   */
  def statusBudget(plan: StatusBudget.Plan): String =
    Messages(
      "jooto.status.budget",
      plan.toCreate.size,
      StatusBudget.MaxCustomStatuses,
      plan.remaining
    )

  def statusLimit(plan: StatusBudget.Plan): String =
    // stripMargin strips indentation up to each bar; an empty toCreate leaves a blank line between
    // the rules.
    s"""
       |${Messages("jooto.error.status_limit", StatusBudget.MaxCustomStatuses, plan.existingCustom, plan.toCreate.size, plan.excess)}
       |--------------------------------------------------
       |${plan.toCreate.map(name => s"- $name").mkString("\n")}
       |--------------------------------------------------
       |${Messages("jooto.error.status_limit.hint")}
       |""".stripMargin
}
