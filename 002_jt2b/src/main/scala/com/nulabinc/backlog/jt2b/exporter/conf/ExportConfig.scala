/*
 * Holds the settings for one export run: a project key, which kinds of data to leave out, the
 * checklist import choice and the download parallelism. ExcludeOptions.from turns raw option
 * strings into flags.
 */
package com.nulabinc.backlog.jt2b.exporter.conf

case class ExportConfig(
  projectKey: String,
  exclude: ExcludeOptions,
  checklist: ChecklistImport = ChecklistImport.default,
  downloadParallelism: Int = ExportConfig.DefaultDownloadParallelism
)

object ExportConfig {

  val DefaultDownloadParallelism: Int = 8

}

case class ExcludeOptions(
    comment: Boolean = false,
    checklist: Boolean = false,
    attachment: Boolean = false,
    archived: Boolean = false
) {

  /**
   * Lists only the enabled flags, comma-separated, so with none set this yields an empty string.
   */
  override def toString: String = {
    List(
      if (comment) Some("comment") else None,
      if (checklist) Some("checklist") else None,
      if (attachment) Some("attachment") else None,
      if (archived) Some("archived") else None
    ).flatten
      .mkString(", ")
  }

}

object ExcludeOptions {

  val default: ExcludeOptions = ExcludeOptions()
  val supported: Seq[String]  = Seq("comment", "checklist", "attachment", "archived")

  /**
   * Any name outside the four supported ones is dropped without notice; call unsupported to find
   * such names.
   */
  def from(values: List[String]): ExcludeOptions = {
    val normalized = normalize(values)
    ExcludeOptions(
      comment = normalized.contains("comment"),
      checklist = normalized.contains("checklist"),
      attachment = normalized.contains("attachment"),
      archived = normalized.contains("archived")
    )
  }

  def unsupported(values: List[String]): List[String] = {
    normalize(values).filterNot(supported.contains)
  }

  /**
   * Splits each entry on commas, trims, lowercases and drops blanks, so List(" Comment,ARCHIVED",
   * "") becomes List("comment", "archived").
   */
  private def normalize(values: List[String]): List[String] = {
    values
      .flatMap(_.split(','))
      .map(_.trim.toLowerCase)
      .filter(_.nonEmpty)
  }

}
