/*
 * Drives a Jooto-to-Backlog migration in two separately called phases, each built as a chain of
 * Task steps that carry Either values and return the first AppError met. The export validates
 * parameters against the Jooto API client, clears the output directory, creates the store table,
 * runs the exporter, seeds the mapping files from the export result and reports how the exported
 * lists fit the destination's status limit. The import reads the source statuses and mappings
 * through JootoMappingFiles and rejects plans that exceed the status limit. After the user
 * confirms, it rewrites the exported data with the mappings, runs the Backlog importer and sends
 * the finish notification.
 */
package com.nulabinc.backlog.jt2b.cli

import com.nulabinc.backlog.jt2b.conf.AppConfiguration
import com.nulabinc.backlog.jt2b.converter.JootoConverter
import com.nulabinc.backlog.jt2b.exporter.core.{Boot, ExportResult}
import com.nulabinc.backlog.jt2b.jooto.client.{JootoApiClient, JootoRestClient}
import com.nulabinc.backlog.jt2b.mapping.StatusBudget
import com.nulabinc.backlog.jt2b.mapping.domain.{JootoMappingStatus, JootoMappingUser}
import com.nulabinc.backlog.jt2b.mapping.service.{JootoMappingFiles, MappingApplier}
import com.nulabinc.backlog.jt2b.persistence.store.JootoSQLiteStoreDSL
import com.nulabinc.backlog.migration.common.conf.{BacklogConfiguration, BacklogPaths}
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.domain.exports.ExistingExportedBacklogStatus
import com.nulabinc.backlog.migration.common.domain.mappings.{ValidatedStatusMapping, ValidatedUserMapping}
import com.nulabinc.backlog.migration.common.dsl.{ConsoleDSL, StorageDSL}
import com.nulabinc.backlog.migration.common.formatters.BacklogJsonProtocol._
import com.nulabinc.backlog.migration.common.messages.ConsoleMessages
import com.nulabinc.backlog.migration.common.modules.ServiceInjector
import com.nulabinc.backlog.migration.common.service._
import com.nulabinc.backlog.migration.common.shared.syntax._
import com.nulabinc.backlog.migration.common.utils.{IOUtil, Logging}
import com.osinka.i18n.Messages
import monix.eval.Task
import monix.execution.Scheduler
import spray.json._

/**
  * CLI for Jooto migration
  */
class JootoMigrationCli(
    config: AppConfiguration,
    rawExclude: List[String],
    rawChecklist: Option[String]
)(implicit s: Scheduler,
  storageDSL: StorageDSL[Task],
  consoleDSL: ConsoleDSL[Task],
  storeDSL: JootoSQLiteStoreDSL)
    extends BacklogConfiguration
    with Logging {

  /**
   * Services are resolved once, when the class is built, from the Backlog configuration, so every
   * destination lookup below goes through these instances.
   */
  private val injector =
    ServiceInjector.createInjector(config.backlog)
  private val userService = injector.getInstance(classOf[UserService])
  private val statusService = injector.getInstance(classOf[StatusService])
  private val projectService = injector.getInstance(classOf[ProjectService])
  private val backlogPaths = injector.getInstance(classOf[BacklogPaths])

  /**
   * Without a Jooto configuration there is no client, so export fails with the API key error
   * before touching the disk; import never needs the client.
   */
  private val api =
    config.jooto match {
      case Some(jootoConfiguration) =>
        Some(
          new JootoApiClient(
            jootoConfiguration,
            new JootoRestClient(
              jootoConfiguration
            )
          )
        )

      case None =>
        None
    }

  /**
   * Validation comes before output is deleted, so bad parameters leave an earlier export in place,
   * and the table must exist before the exporter writes to the store.
   */
  def export(): Task[Either[AppError, ExportResult]] =
    api match {
      case None =>
        Task.pure(Left(ValidateParamError(List(Messages("jooto.param.error.api_key")))))
      case Some(client) =>
        val result =
          for {
            _      <- validateParam(Some(client)).handleError
            _      <- prepareOutputDirectory().lift
            _      <- storeDSL.createTable().lift
            result <- runExport(client).handleError
            _      <- writeMappingFiles(result).lift
            // Exceeding the limit here only prints a warning; the export still returns its result.
            _      <- warnIfStatusesWillNotFit(result.statuses.map(_.name)).lift
          } yield result

        result.value
    }

  /**
   * The budget check comes before the prompts so the user is never asked to confirm a plan that
   * cannot fit, and mappings are applied only after confirmation because applying them rewrites
   * the exported files.
   */
  def doImport(): Task[Either[AppError, Unit]] = {
    val result =
      for {
        _        <- validateParam(None).handleError
        // A failure reading source statuses surfaces as a failed Task, not as a Left AppError.
        lists    <- JootoMappingFiles.readSourceStatuses(storageDSL).map(Right(_)).handleError
        mappings <- readMappings(lists.map(_.name)).handleError
        _        <- checkStatusBudget(mappings).handleError
        _        <- confirm(mappings).handleError
        _        <- applyMappings(mappings).lift
        _        <- importExecute().handleError
        _        <- Finalizer.notifyImportFinished(config).lift
      } yield ()

    result.value
  }

  /**
   * Exporter errors are wrapped as JootoError so they share the AppError type of the other steps.
   */
  private def runExport(client: JootoApiClient): Task[Either[AppError, ExportResult]] =
    Boot.execute(config.exportConfig, client, backlogPaths).mapError(JootoError.apply)

  /**
    * Writes the user and status mapping files, seeded from the export result
    * on the source side and from the destination's users and statuses.
    */
  private def writeMappingFiles(result: ExportResult): Task[Unit] =
    JootoMappingFiles.init(
      srcUsers = result.users,
      srcStatuses = result.statuses,
      srcCustomStatusNames = result.statuses.map(_.name),
      dstUsers = userService.allUsers,
      dstStatuses = statusService.allStatuses,
      backlog = config.backlog
    )

  /**
    * Applies the validated mappings to the exported data, then rewrites the
    * project users file and replaces the stored source statuses.
    */
  private def applyMappings(mappings: Mappings): Task[Unit] = {
    // The fallback statuses and the login-to-id map are computed here from the destination, once
    // per import.
    val applier = new MappingApplier(
      backlogPaths = backlogPaths,
      userMappings = mappings.users,
      statusMappings = mappings.statuses,
      initialStatus = initialStatus(),
      closedStatus = closedStatus(),
      destinationUserIdsByLogin = destinationUserIdsByLogin()
    )

    for {
      // Running the applier inside Task turns any exception it throws into a failed Task; its
      // rewritten and dropped counts are printed next.
      outcome <- Task(applier.apply())
      _ <- ConsoleDSL[Task].println(
        Messages(
          "jooto.mapping.applied",
          outcome.rewrittenCount,
          outcome.droppedCount
        )
      )
      // The project users file is overwritten with the applier's users, read after apply has
      // returned.
      _ <- Task(
        IOUtil
          .output(backlogPaths.projectUsersJson, BacklogProjectUsersWrapper(applier.users).toJson.prettyPrint)
      )
      // The stored source statuses are replaced by the applier's status names, converted to
      // exported statuses.
      _ <- storeDSL.replaceSrcStatuses(
        JootoConverter.toExportedStatuses(applier.statusNames).map(ExistingExportedBacklogStatus.apply)
      )
    } yield ()
  }

  /**
    * Refuses to proceed when the mapped destination statuses would exceed
    * the destination's status limit. Runs before the confirmation prompt.
    */
  private def checkStatusBudget(mappings: Mappings): Task[Either[AppError, Unit]] =
    Task {
      // Only the destination names of the mappings are checked, since these are what the importer
      // will create or reuse.
      val plan = statusBudget(mappings.statuses.map(_.dst.value))
      if (plan.exceedsLimit) Left(StatusLimitError(plan)) else Right(())
    }

  /**
    * Prints the status budget after export, or a warning when the list names
    * will not fit into the destination's status limit.
    */
  private def warnIfStatusesWillNotFit(listNames: Seq[String]): Task[Unit] = {
    // At export time no mappings exist yet, so the raw list names are checked instead.
    val plan = statusBudget(listNames)
    if (plan.exceedsLimit)
      ConsoleDSL[Task].warnln(ConsoleMessagesJooto.statusLimit(plan))
    else
      ConsoleDSL[Task].println(ConsoleMessagesJooto.statusBudget(plan))
  }

  /**
    * Plans how the given status names fit into the destination, counting the
    * custom statuses it already has.
    */
  private def statusBudget(mappedNames: Seq[String]): StatusBudget.Plan =
    // Only custom statuses already present at the destination count as used.
    StatusBudget.plan(
      mappedNames = mappedNames,
      destinations = statusService.allStatuses,
      usedCustomStatuses = statusService.allStatusesForExport.values.count(_.isCustomStatus)
    )

  private def readMappings(listNames: Seq[String]): Task[Either[AppError, Mappings]] = {
    // Destination statuses are fetched once and user mappings are read first, so a user mapping
    // error ends the step before status mappings are read.
    val destinationStatuses = statusService.allStatuses
    val result = for {
      users <- JootoMappingFiles.readUserMappings(userService.allUsers).mapError(MappingError.apply).handleError
      statuses <- JootoMappingFiles
        .readStatusMappings(destinationStatuses, listNames)
        .mapError(MappingError.apply)
        .handleError
    } yield Mappings(users, statuses)

    result.value
  }

  private def importExecute(): Task[Either[AppError, Unit]] =
    // The import is always a real run, never a dry run, with the configured retry count; its
    // errors become UnknownError.
    com.nulabinc.backlog.migration.importer.core.Boot
      .execute(config.backlog, dryRun = false, config.retryCount)
      .mapError(UnknownError.apply)

  /**
    * The last standard (non-custom) destination status in display order.
    *
    * Falls back to `完了` when there is none.
    */
  private def closedStatus(): BacklogStatusName =
    // Example: standard statuses at display orders 1, 2 and 3 plus a custom status at 4 yield the
    // one at 3, because custom statuses are filtered out first.
    statusService.allStatusesForExport.values
      .filterNot(_.isCustomStatus)
      .sortBy(_.displayOrder)
      .lastOption
      .map(_.name)
      .getOrElse(BacklogStatusName("完了"))

  /**
    * Maps each destination user's login id to its numeric id. Users without
    * one of the two are left out.
    */
  private def destinationUserIdsByLogin(): Map[String, Long] =
    // Zipping the two options yields a pair only when both are present; if two users share a login
    // id, toMap keeps the later one.
    userService.allUsers.flatMap { user =>
      user.optUserId.zip(user.optId)
    }.toMap

  /**
    * The first destination status in display order.
    *
    * Falls back to `未対応` when there is none.
    */
  private def initialStatus(): BacklogStatusName =
    // Unlike closedStatus, custom statuses are included here, so a custom status with the lowest
    // display order is chosen.
    statusService.allStatusesForExport.values
      .sortBy(_.displayOrder)
      .headOption
      .map(_.name)
      .getOrElse(BacklogStatusName("未対応"))

  private def prepareOutputDirectory(): Task[Unit] =
    Task {
      // Only the contents of the output directory are deleted, and a failed deletion fails the
      // Task; the directory itself is then created if absent.
      if (backlogPaths.outputPath.exists) {
        backlogPaths.outputPath.listRecursively().foreach(_.delete(swallowIOExceptions = false))
      }
    }.flatMap(_ => storageDSL.createDirectory(backlogPaths.outputPath.path).map(_ => ()))

  private def validateParam(jooto: Option[JootoApiClient]): Task[Either[AppError, Unit]] =
    Task {
      // The export path validates against the client and the import path uses the import checks;
      // all messages found are returned together in one error.
      val validator = new ParameterValidator(config, rawExclude, rawChecklist)
      val errors = jooto match {
        case Some(jooto) => validator.validate(jooto)
        case None        => validator.validateImport()
      }

      if (errors.isEmpty) Right(()) else Left(ValidateParamError(errors))
    }

  /**
   * The existing-project prompt comes first, then the mapping table, then the final prompt;
   * declining either prompt cancels the import.
   */
  private def confirm(mappings: Mappings): Task[Either[AppError, Unit]] =
    (for {
      _ <- confirmProject().handleError
      _ <- showMappings(mappings).handleError
      input <- readConfirm(ConsoleMessages.confirm).handleError
      _ <- checkConfirm(input)(()).handleError
    } yield ()).value

  private def confirmProject(): Task[Either[AppError, Unit]] =
    // The extra prompt appears only when a project with the configured key already exists.
    projectService.optProject(config.projectKey) match {
      case None => Task.pure(Right(()))
      case Some(_) =>
        val confirmMessage = Messages("cli.project_already_exist", config.projectKey)
        val result = for {
          input <- readConfirm(confirmMessage).handleError
          _ <- checkConfirm(input)(()).handleError
        } yield ()
        result.value
    }

  /**
   * Each mapping becomes one "- source => destination" row, with source shown by its display
   * value.
   */
  private def showMappings(mappings: Mappings): Task[Either[AppError, Unit]] = {
    val users = mappings.users
      .map { mapping =>
        toMappingRow(mapping.srcDisplayValue, mapping.dst.value)
      }
      .mkString("\n")
    val statuses = mappings.statuses
      .map { mapping =>
        toMappingRow(mapping.srcDisplayValue, mapping.dst.value)
      }
      .mkString("\n")

    ConsoleDSL[Task]
      .println(
        s"""${Messages("cli.mapping.show", ConsoleMessages.Mappings.userItem)}
           |--------------------------------------------------
           |$users
           |--------------------------------------------------
           |
           |${Messages("cli.mapping.show", ConsoleMessages.Mappings.statusItem)}
           |--------------------------------------------------
           |$statuses
           |--------------------------------------------------
           |${Messages("jooto.mapping.status.note")}
           |""".stripMargin
      )
      .map(Right.apply)
  }

  private def toMappingRow(src: String, dst: String): String = s"- $src => $dst"

  private def readConfirm(message: String): Task[Either[AppError, String]] =
    ConsoleDSL[Task].read(message).map(Right.apply)

  /**
   * Matching ignores case, so "Y" is accepted but "yes" or empty input cancels; f is by-name and
   * runs only on acceptance.
   */
  private def checkConfirm[A](input: String)(f: => A): Task[Either[AppError, A]] =
    Task {
      input.toLowerCase() match {
        case "y" => Right(f)
        case _   => Left(ConfirmationCanceled)
      }
    }
}

/**
 * Validated mappings passed from readMappings through the budget check, the confirmation and the
 * applier.
 */
private[cli] case class Mappings(
    users: Seq[ValidatedUserMapping[JootoMappingUser]],
    statuses: Seq[ValidatedStatusMapping[JootoMappingStatus]]
)
