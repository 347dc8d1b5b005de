/*
 * Organization user record; label uses name when displayName is missing or empty.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoOrganizationUser(
  id: Long,
  name: String,
  displayName: Option[String],
  email: String,
  role: Option[String]
) {

  def label: String = displayName.filter(_.nonEmpty).getOrElse(name)
}
