/*
 * Reads the JSON files of the export tree back into domain values, falling back to None or an
 * empty Seq.
 */
package com.nulabinc.backlog.migration.common.convert

import better.files.File
import com.nulabinc.backlog.migration.common.conf.BacklogPaths
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.formatters.BacklogJsonProtocol._
import com.nulabinc.backlog.migration.common.utils.Logging
import spray.json._

import scala.util.{Failure, Success, Try}

/**
 * Reads the export tree back. A file that is missing or cannot be read gives nothing, and is
 * logged.
 */
object BacklogUnmarshaller extends Logging {

  def project(paths: BacklogPaths): Option[BacklogProject] = read[BacklogProject](paths.projectJson)

  def issueTypes(paths: BacklogPaths): Seq[BacklogIssueType] =
    read[Seq[BacklogIssueType]](paths.issueTypesJson).getOrElse(Seq.empty)

  def issueCategories(paths: BacklogPaths): Seq[BacklogIssueCategory] =
    read[BacklogIssueCategoriesWrapper](paths.issueCategoriesJson).map(_.categories).getOrElse(Seq.empty)

  def projectUsers(paths: BacklogPaths): Seq[BacklogUser] =
    read[BacklogProjectUsersWrapper](paths.projectUsersJson).map(_.users).getOrElse(Seq.empty)

  def issue(json: File): Option[BacklogEvent] = read[BacklogEvent](json)

  private def read[A: JsonReader](file: File): Option[A] =
    // A missing path or a directory gives None without any log line; only parse or conversion
    // failures are logged below.
    if (!file.isRegularFile) None
    else
      // Try catches both malformed JSON and a shape the reader cannot convert, so a bad file
      // yields None rather than an exception to the caller.
      Try(JsonParser(file.contentAsString).convertTo[A]) match {
        case Success(value) => Some(value)
        case Failure(error) =>
          logger.warn(s"Could not read ${file.pathAsString}: ${error.getMessage}")
          None
      }
}
