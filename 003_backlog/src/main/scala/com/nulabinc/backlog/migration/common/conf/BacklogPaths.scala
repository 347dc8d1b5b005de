package com.nulabinc.backlog.migration.common.conf

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

import better.files.File
import javax.inject.Inject

/**
 * The export tree, below the working directory: the project's files, the store, and one folder
 * per day holding one folder per event (an issue or a comment), whose names sort in time order.
 */
class BacklogPaths @Inject() () {

  def outputPath: File = File("backlog")

  def projectJson: File = outputPath / "project.json"

  def issueTypesJson: File = outputPath / "issueTypes.json"

  def issueCategoriesJson: File = outputPath / "issueCategories.json"

  def projectUsersJson: File = outputPath / "projectUsers.json"

  def dbPath: File = outputPath / "data.db"

  def issueDirectoryPath: File = outputPath / "issue"

  def issueDirectoryPath(kind: String, id: Long, at: Date, index: Int): File =
    issueDirectoryPath / BacklogPaths.DayFormat.format(at.toInstant) / f"${at.getTime}%015d-$kind-$id-$index"

  def issueJson(eventPath: File): File = eventPath / "issue.json"

  def issueAttachmentDirectoryPath(eventPath: File): File = eventPath / "attachment"

  def issueAttachmentPath(directory: File, name: String): File = directory / name
}

object BacklogPaths {
  private val DayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC)
}
