package com.nulabinc.backlog.migration.common.domain.mappings

/** A row of the status mapping file: a source status and the Backlog status it goes to, if one is named. */
trait StatusMapping[A] {
  def src: A
  def srcDisplayValue: String
  def optDst: Option[BacklogStatusMappingItem]
}

/** The name of a Backlog status. */
case class BacklogStatusMappingItem(value: String)

/** A row whose destination status was checked to be named. */
case class ValidatedStatusMapping[A](src: A, srcDisplayValue: String, dst: BacklogStatusMappingItem)
