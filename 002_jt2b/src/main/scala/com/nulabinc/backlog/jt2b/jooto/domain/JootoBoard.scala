/*
 * Immutable board record of id, title, optional description and archived flag.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoBoard(
  id: Long,
  title: String,
  description: Option[String],
  archived: Boolean
)
