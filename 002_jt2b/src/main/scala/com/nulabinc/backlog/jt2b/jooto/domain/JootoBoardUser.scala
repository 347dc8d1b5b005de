/*
 * Board member record that can be turned into an organization user.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoBoardUser(
  id: Long,
  name: String,
  displayName: Option[String],
  email: String,
  role: Option[String],
  organizationRole: Option[String]
) {

  /**
   * Uses name when displayName is None or an empty string.
   */
  def label: String = displayName.filter(_.nonEmpty).getOrElse(name)

  /**
   * Copies the shared fields and puts organizationRole into role, so the board-level role is not
   * carried over.
   */
  def toOrganizationUser: JootoOrganizationUser = JootoOrganizationUser(
    id = id,
    name = name,
    displayName = displayName,
    email = email,
    role = organizationRole
  )

}
