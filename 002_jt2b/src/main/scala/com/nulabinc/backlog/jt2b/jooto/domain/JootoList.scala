/*
 * Immutable list record whose order is an optional Int position.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoList(
  id: Long,
  name: String,
  order: Option[Int],
  color: Option[String],
  archived: Boolean
)
