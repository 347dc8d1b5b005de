/*
 * Holds a Jooto organization's id and its name, which may be absent.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoOrganization(
  id: Long,
  name: Option[String]
)
