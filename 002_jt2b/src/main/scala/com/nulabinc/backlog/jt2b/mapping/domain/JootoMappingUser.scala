/*
 * Turns board users and organization users alike into the id, label and email that a user mapping
 * row shows.
 */
package com.nulabinc.backlog.jt2b.mapping.domain

import com.nulabinc.backlog.jt2b.jooto.domain.{JootoBoardUser, JootoOrganizationUser}

/** A Jooto user as the user mapping file shows it. */
case class JootoMappingUser(id: Long, name: String, email: String) {
  /**
   * An empty email leaves just the name; otherwise the email follows the name in angle brackets.
   */
  def displayValue: String = if (email.isEmpty) name else s"$name <$email>"
}

object JootoMappingUser {
  def from(user: JootoBoardUser): JootoMappingUser        = JootoMappingUser(user.id, user.label, user.email)
  def from(user: JootoOrganizationUser): JootoMappingUser = JootoMappingUser(user.id, user.label, user.email)
}
