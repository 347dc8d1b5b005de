package com.nulabinc.backlog.migration.common.errors

import java.nio.file.Path

/** What is wrong with a mapping file. */
sealed trait MappingFileError {
  def path: Path
}

case class MappingFileNotFound(path: Path) extends MappingFileError

/** The file is there but is not a CSV file of the expected columns. */
case class MappingFileUnreadable(path: Path, reason: String) extends MappingFileError

/** The file reads, but some rows name no destination or one that does not exist. */
case class MappingValidationError(path: Path, errors: Seq[String]) extends MappingFileError
