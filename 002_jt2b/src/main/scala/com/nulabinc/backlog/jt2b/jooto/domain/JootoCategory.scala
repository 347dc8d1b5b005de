/*
 * Immutable category record whose boardId and color may be absent.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoCategory(
  id: Long,
  boardId: Option[Long],
  name: String,
  color: Option[String]
)
