/*
 * Mentioned user whose id may be absent; label falls back to name.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoMentionedUser(
  id: Option[Long],
  name: String,
  displayName: Option[String]
) {

  def label: String = displayName.filter(_.nonEmpty).getOrElse(name)
}
