/*
 * Converts Jooto user and status mappings to and from CSV rows through implicit encoder and
 * decoder instances for the common migration codec type classes. Each encoder writes the Jooto id
 * and name (and email for users) followed by the Backlog target, and each decoder reads those same
 * column positions back.
 */
package com.nulabinc.backlog.jt2b.mapping.codec

import com.nulabinc.backlog.jt2b.mapping.domain._
import com.nulabinc.backlog.migration.common.codec.{StatusMappingDecoder, StatusMappingEncoder, UserMappingDecoder, UserMappingEncoder}
import com.nulabinc.backlog.migration.common.domain.mappings._
import org.apache.commons.csv.CSVRecord

object JootoMappingEncoder {

  /**
   * Columns are id, name, email and Backlog user; an unmapped user leaves the last column empty.
   */
  implicit val userEncoder: UserMappingEncoder[JootoMappingUser] = (mapping: UserMapping[JootoMappingUser]) => {
    Seq(
      mapping.src.id.toString,
      mapping.src.name,
      mapping.src.email,
      mapping.optDst.map(_.value).getOrElse("")
    )
  }

  /**
   * An unmapped status falls back to its own Jooto name as the target, so the third column is
   * filled even before anyone edits it.
   */
  implicit val statusEncoder: StatusMappingEncoder[JootoMappingStatus] = (mapping: StatusMapping[JootoMappingStatus]) => {
    Seq(
      mapping.src.id.toString,
      mapping.src.name,
      mapping.optDst.map(_.value).getOrElse(mapping.src.name)
    )
  }

}

object JootoMappingDecoder {

  implicit val userDecoder: UserMappingDecoder[JootoMappingUser] = (record: CSVRecord) => new UserMapping[JootoMappingUser] {
    override val src = JootoMappingUser(
      id = parseId(record.get(0)),
      name = record.get(1),
      email = record.get(2)
    )
    override val srcDisplayValue: String = src.displayValue
    override val optDst: Option[BacklogUserMappingItem] =
      // Option filters only a null cell, so an empty fourth column still becomes an item whose
      // value is empty.
      Option(record.get(3)).map(BacklogUserMappingItem)
  }

  implicit val statusDecoder: StatusMappingDecoder[JootoMappingStatus] = (record: CSVRecord) => new StatusMapping[JootoMappingStatus] {
    override val src = JootoMappingStatus(
      id = parseId(record.get(0)),
      name = record.get(1)
    )
    override val srcDisplayValue: String = src.displayValue
    override val optDst: Option[BacklogStatusMappingItem] =
      // The target status is trimmed, but the source name in column 1 is kept as written.
      Option(record.get(2)).map(value => BacklogStatusMappingItem(value.trim))
  }

  /**
   * Blank, non-numeric or null ids become 0; for example " 42 " gives 42 and "a1" gives 0.
   */
  private def parseId(value: String): Long =
    Option(value)
      .map(_.trim)
      .filter(_.matches("\\d+"))
      .map(_.toLong)
      .getOrElse(0L)

}
