/*
 * Checklist header whose percentage is an optional Double, with no range checked here.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoChecklist(
  id: Long,
  title: String,
  taskId: Option[Long],
  percentage: Option[Double]
)
