package com.nulabinc.backlog.jt2b.mapping

import com.nulabinc.backlog.migration.common.domain.BacklogStatus

/**
 * Whether the statuses a migration needs fit into a Backlog project: every name that the
 * destination does not have yet becomes a custom status, and a project holds only so many.
 */
object StatusBudget {

  /** How many custom statuses a Backlog project may have. */
  val MaxCustomStatuses: Int = 8

  /**
   * @param toCreate the names to create, each once
   * @param existingCustom how many custom statuses the destination has already
   */
  case class Plan(toCreate: Seq[String], existingCustom: Int) {

    /** What is left after creating them; negative when they do not fit. */
    def remaining: Int = MaxCustomStatuses - existingCustom - toCreate.size

    def excess: Int = math.max(0, -remaining)

    def exceedsLimit: Boolean = remaining < 0
  }

  /** Names are compared trimmed; blank ones need no status. */
  def plan(mappedNames: Seq[String], destinations: Seq[BacklogStatus], usedCustomStatuses: Int): Plan = {
    val existing = destinations.map(_.name.trimmed).toSet
    Plan(mappedNames.map(_.trim).filter(_.nonEmpty).distinct.filterNot(existing.contains), usedCustomStatuses)
  }
}
