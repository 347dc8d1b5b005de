/*
 * Runs one jooto export: it reads the board and its lists, builds a user directory and one
 * converter shared by the project and issue exporters, then loads the tasks and exports the
 * project before the issues. A Left from reading the board, lists or tasks ends the export early,
 * yet the start and end messages still print. On success, resultOf turns the MappingCollector,
 * which the converter was given, into the users and statuses the import must map.
 */
package com.nulabinc.backlog.jt2b.exporter.core

import com.nulabinc.backlog.jt2b.converter.JootoConverter
import com.nulabinc.backlog.jt2b.exporter.conf.ExportConfig
import com.nulabinc.backlog.jt2b.exporter.service.{IssuesExporter, ProjectExporter}
import com.nulabinc.backlog.jt2b.jooto.client.{JootoApiClient, JootoApiError}
import com.nulabinc.backlog.jt2b.jooto.domain._
import com.nulabinc.backlog.jt2b.mapping.collector.MappingCollector
import com.nulabinc.backlog.jt2b.mapping.domain.{JootoMappingStatus, JootoMappingUser}
import com.nulabinc.backlog.migration.common.conf.BacklogPaths
import com.nulabinc.backlog.migration.common.dsl.ConsoleDSL
import com.nulabinc.backlog.migration.common.messages.ConsoleMessages
import com.nulabinc.backlog.migration.common.utils.Logging
import com.osinka.i18n.Messages
import monix.eval.Task
import monix.execution.Scheduler

object Boot extends Logging {

  def execute(exportConfig: ExportConfig, api: JootoApiClient, backlogPaths: BacklogPaths)(implicit
      consoleDSL: ConsoleDSL[Task],
      s: Scheduler
  ): Task[Either[JootoApiError, ExportResult]] = {
    // The same collector goes to the converter and later to resultOf, so resultOf sees whatever
    // the conversion recorded in it.
    val collector = new MappingCollector
    // The first Left stops this comprehension; both calls run when execute is called, not when the
    // returned Task runs.
    val prepared = for {
      board <- api.board()
      lists <- api.lists()
    } yield (board, lists)

    for {
      _ <- consoleDSL.println(ConsoleMessages.Exports.start)
      _ <- consoleDSL.println(Messages("jooto.export.board"))
      result <- prepared match {
        case Left(error) => Task.pure(Left(error))
        case Right((board, lists)) =>
          val directory       = userDirectory(api)
          val converter       = new JootoConverter(exportConfig.projectKey, lists, directory, collector, exportConfig.checklist)
          val projectExporter = new ProjectExporter(api, converter, backlogPaths)
          val issuesExporter  = new IssuesExporter(exportConfig, api, converter, backlogPaths)
          for {
            _ <- consoleDSL.println(api.rateLimitSnapshot.describe)
            // Archived tasks are requested only when the config does not exclude them;
            // inBoardOrder then arranges the tasks using the lists.
            loaded <- Task(
              api.tasks(includeArchived = !exportConfig.exclude.archived).map(JootoApiClient.inBoardOrder(lists, _))
            )
            result <- loaded match {
              case Left(error) => Task.pure(Left(error))
              case Right(tasks) =>
                // This is checked before the project export, because that export takes the flag as
                // input.
                val hasArchived = tasks.exists(converter.isArchived)
                for {
                  _        <- projectExporter.export(board, hasArchived)
                  _        <- consoleDSL.println(Messages("jooto.export.tasks"))
                  exported <- issuesExporter.export(tasks)
                } yield exported
            }
          } yield result.map(_ => resultOf(collector, directory, lists))
      }
      _ <- consoleDSL.println(ConsoleMessages.Exports.end)
    } yield result
  }

  // Users come from both the board's and the organization's members. A list that
  // cannot be read is only logged, so the export goes on without it.
  private def userDirectory(api: JootoApiClient) = {
    // The by-name f defers the API call to this match, where a Left is logged and replaced by an
    // empty list.
    def read[A](label: String, f: => Either[JootoApiError, Seq[A]]): Seq[A] = f match {
      case Right(users) => users
      case Left(error) =>
        logger.warn(s"Could not read $label, so some users may appear by id only: $error")
        Seq.empty
    }

    // distinctBy keeps the first user for each id, so a board member is kept over an organization
    // entry with the same id.
    val boardUsers = read("the board's members", api.boardUsers()).map(JootoMappingUser.from)
    val organizationUsers =
      read("the organization's members", api.organizationUsers()).map(JootoMappingUser.from)
    (boardUsers ++ organizationUsers).distinctBy(_.id)
  }

  private[exporter] def resultOf(
      collector: MappingCollector,
      directory: Seq[JootoMappingUser],
      lists: Seq[JootoList]
  ): ExportResult = {
    val known = directory.map(user => user.id -> user).toMap
    // Each seen id, in sorted order, takes its directory entry. Otherwise it takes the collector's
    // name for it, or the deleted-user message, with an empty third field.
    val users = collector.seenIds.toSeq.sorted.map { id =>
      known.getOrElse(
        id,
        JootoMappingUser(id, collector.nameOf(id).getOrElse(Messages("jooto.mapping.deleted_user")), "")
      )
    }

    // Archived lists give no status.
    ExportResult(users, lists.filterNot(_.archived).map(JootoMappingStatus.from))
  }

}
