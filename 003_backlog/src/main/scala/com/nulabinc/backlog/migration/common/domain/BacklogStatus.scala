package com.nulabinc.backlog.migration.common.domain

case class BacklogStatusName(value: String) {
  def trimmed: String = value.trim
}

sealed trait BacklogStatus {
  def id: Long
  def name: BacklogStatusName
  def displayOrder: Int
  def isCustomStatus: Boolean
}

/** One of the statuses every Backlog project starts with. */
case class BacklogDefaultStatus(id: Long, name: BacklogStatusName, displayOrder: Int) extends BacklogStatus {
  override def isCustomStatus: Boolean = false
}

case class BacklogCustomStatus(id: Long, name: BacklogStatusName, order: Int, colorCodeHex: String)
    extends BacklogStatus {
  override def displayOrder: Int       = order
  override def isCustomStatus: Boolean = true
}

object BacklogCustomStatus {

  /** A status known by its name alone, not yet given an id, order or colour. */
  def create(name: BacklogStatusName): BacklogCustomStatus = BacklogCustomStatus(0, name, 0, "")
}

case class BacklogStatuses(values: Seq[BacklogStatus])
