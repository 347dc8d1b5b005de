/*
 * Joins a list of strings one per line and reports whether the list had no entries.
 */
package com.nulabinc.backlog.b2b.mapping.domain

case class MappingString(private val values: Seq[String]) {
  val formatted: String = values.mkString("\n")
  val isEmpty: Boolean  = values.isEmpty
}
