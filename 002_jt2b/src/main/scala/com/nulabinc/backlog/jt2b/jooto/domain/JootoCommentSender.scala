/*
 * Comment author whose label prefers a non-empty displayName over name.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoCommentSender(
  id: Long,
  name: String,
  displayName: Option[String]
) {

  def label: String = displayName.filter(_.nonEmpty).getOrElse(name)
}
