package com.nulabinc.backlog.jt2b.exporter.conf

/**
 * How a task's checklists are imported: written into its description, or each item as a child
 * issue.
 */
sealed abstract class ChecklistImport(val value: String)

object ChecklistImport {

  case object Description extends ChecklistImport("description")
  case object ChildIssue  extends ChecklistImport("child_issue")

  val default: ChecklistImport = Description

  private val all = Seq(Description, ChildIssue)

  val supportedValues: String = all.map(_.value).mkString(", ")

  /** The value, normalized, when it names no way of importing. */
  def unsupported(raw: Option[String]): Option[String] =
    raw.map(normalize).filterNot(value => all.exists(_.value == value))

  def from(raw: Option[String]): ChecklistImport =
    raw.map(normalize).flatMap(value => all.find(_.value == value)).getOrElse(default)

  private def normalize(raw: String): String = raw.trim.toLowerCase
}
