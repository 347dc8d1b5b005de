package com.nulabinc.backlog.jt2b.exporter.service

import com.nulabinc.backlog.jt2b.converter.{JootoConverter, RawJooto}
import com.nulabinc.backlog.jt2b.jooto.client.JootoApiClient
import com.nulabinc.backlog.jt2b.jooto.domain.{JootoBoard, JootoCategory}
import com.nulabinc.backlog.migration.common.conf.BacklogPaths
import com.nulabinc.backlog.migration.common.domain.BacklogIssueCategoriesWrapper
import com.nulabinc.backlog.migration.common.formatters.BacklogJsonProtocol._
import com.nulabinc.backlog.migration.common.utils.{IOUtil, Logging}
import monix.eval.Task
import spray.json._

/**
  * Writes the project, its one issue type and its categories: the board's categories, and the
  * archived one when archived tasks are exported.
  */
class ProjectExporter(api: JootoApiClient, converter: JootoConverter, backlogPaths: BacklogPaths) extends Logging {

  def export(board: JootoBoard, hasArchived: Boolean): Task[Unit] =
    Task {
      IOUtil.output(backlogPaths.projectJson, converter.toBacklogProject(board).toJson.prettyPrint)
      IOUtil.output(backlogPaths.issueTypesJson, Seq(converter.toBacklogIssueType).toJson.prettyPrint)

      // Categories that cannot be read are only logged; the issues keep their category names.
      val categories = api.categories() match {
        case Right(values) => values
        case Left(error) =>
          logger.warn(s"Could not read the board's categories: ${error.message}")
          Seq.empty
      }
      val archived = if (hasArchived) Seq(JootoCategory(0L, None, RawJooto.ArchivedCategoryName, None)) else Seq.empty
      IOUtil.output(
        backlogPaths.issueCategoriesJson,
        BacklogIssueCategoriesWrapper((categories ++ archived).map(converter.toBacklogIssueCategory)).toJson.prettyPrint
      )
    }
}
