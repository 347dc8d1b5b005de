package com.nulabinc.backlog.migration.common.codec

import com.nulabinc.backlog.migration.common.domain.mappings.{StatusMapping, UserMapping}
import org.apache.commons.csv.CSVRecord

/** Writes a user mapping as the cells of one CSV row. */
trait UserMappingEncoder[A] {
  def encode(mapping: UserMapping[A]): Seq[String]
}

/** Reads a user mapping from one CSV row. */
trait UserMappingDecoder[A] {
  def decode(record: CSVRecord): UserMapping[A]
}

trait StatusMappingEncoder[A] {
  def encode(mapping: StatusMapping[A]): Seq[String]
}

trait StatusMappingDecoder[A] {
  def decode(record: CSVRecord): StatusMapping[A]
}
