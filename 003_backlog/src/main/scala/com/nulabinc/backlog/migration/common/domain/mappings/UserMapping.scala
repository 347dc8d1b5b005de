package com.nulabinc.backlog.migration.common.domain.mappings

/** A row of the user mapping file: a source user and the Backlog user it goes to, if one is named. */
trait UserMapping[A] {
  def src: A
  def srcDisplayValue: String
  def optDst: Option[BacklogUserMappingItem]
}

/** The login of a Backlog user. */
case class BacklogUserMappingItem(value: String)

/** A row whose destination user was checked to exist. */
case class ValidatedUserMapping[A](src: A, srcDisplayValue: String, dst: BacklogUserMappingItem)
