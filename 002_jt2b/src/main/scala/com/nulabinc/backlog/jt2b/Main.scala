/*
 * Parses the arguments into a command and option values, builds the application configuration from
 * them and the loaded settings, and wires the Task-based storage, console and SQLite store. It
 * then runs the export or import through JootoMigrationCli. run returns an exit code rather than
 * exiting, so only main calls sys.exit: 0 on success, 1 when the job returns or throws an error, 2
 * for a usage problem. describe turns each returned AppError into the text printed to standard
 * error.
 */
package com.nulabinc.backlog.jt2b

import com.nulabinc.backlog.jt2b.cli._
import com.nulabinc.backlog.jt2b.conf.AppConfiguration
import com.nulabinc.backlog.jt2b.exporter.conf.{ChecklistImport, ExcludeOptions}
import com.nulabinc.backlog.jt2b.jooto.conf.JootoApiConfiguration
import com.nulabinc.backlog.jt2b.persistence.store.JootoSQLiteStoreDSL
import com.nulabinc.backlog.migration.common.conf.{BacklogApiConfiguration, BacklogConfiguration, BacklogPaths}
import com.nulabinc.backlog.migration.common.dsl.{ConsoleDSL, StorageDSL, TaskConsoleDSL, TaskStorageDSL}
import com.nulabinc.backlog.migration.common.errors.{MappingFileNotFound, MappingFileUnreadable, MappingValidationError}
import com.nulabinc.backlog.migration.common.utils.Logging
import com.osinka.i18n.Messages
import monix.eval.Task
import monix.execution.Scheduler

import scala.util.{Failure, Success, Try}

/**
  * The start: `export` reads a Jooto board into the export tree and the mapping files, `import`
  * applies the edited mappings and imports the tree into Backlog. Prints any error and exits
  * non-zero.
  */
object Main extends Logging {

  private val Usage =
    """Usage: jt2b export --backlog-url URL --backlog-key KEY --project-key KEY --jooto-key KEY --board-id ID
      |                   [--jooto-url URL] [--exclude comment,checklist,attachment,archived] [--checklist description|child_issue]
      |       jt2b import --backlog-url URL --backlog-key KEY --project-key KEY""".stripMargin

  private val Names = Set("backlog-url", "backlog-key", "project-key", "jooto-key", "board-id", "jooto-url", "exclude", "checklist")

  def main(args: Array[String]): Unit = sys.exit(run(args.toList))

  def run(args: List[String]): Int =
    args match {
      // Only the two commands are accepted. Anything else, including no arguments at all, prints
      // the usage.
      case command :: rest if command == "export" || command == "import" =>
        options(rest) match {
          // Both commands require the three Backlog options, which lets execute call get on them.
          // The Jooto options are not checked here.
          case Some(values) if Seq("backlog-url", "backlog-key", "project-key").forall(values.contains) =>
            execute(command, values)
          case _ => usage()
        }
      case _ => usage()
    }

  private def usage(): Int = {
    // Usage problems exit with 2, so callers can tell them from a failed job, which exits with 1.
    Console.err.println(Usage)
    2
  }

  /** `--name value` pairs; a name given again adds a value. None for anything else. */
  private def options(args: List[String]): Option[Map[String, List[String]]] =
    args match {
      case Nil => Some(Map.empty)
      // The recursion handles later pairs first and then prepends, so --exclude a --exclude b
      // yields the list a, b in the order given. An unknown name, an option without a value or a
      // stray word makes the whole result None.
      case option :: value :: rest if option.startsWith("--") && Names.contains(option.drop(2)) =>
        options(rest).map(found => found.updated(option.drop(2), value :: found.getOrElse(option.drop(2), Nil)))
      case _ => None
    }

  private def execute(command: String, values: Map[String, List[String]]): Int = {
    val settings     = BacklogConfiguration.config
    // The first value of a repeated option wins, e.g. --board-id 1 --board-id 2 gives 1.
    def one(name: String): Option[String] = values.get(name).flatMap(_.headOption)
    // Exclude and checklist values are kept raw as well as parsed below, because the CLI receives
    // both.
    val rawExclude   = values.getOrElse("exclude", Nil)
    val rawChecklist = one("checklist")
    val jooto =
      // Jooto settings are built only when a key or a board id is given, so an import run without
      // them has none.
      if (one("jooto-key").isEmpty && one("board-id").isEmpty) None
      else
        // A missing key becomes an empty string, and a board id that does not parse becomes 0
        // rather than failing here, e.g. " 12 " trims to 12 but "x" gives 0. The URL falls back to
        // the jooto.url setting.
        Some(
          JootoApiConfiguration(
            apiKey = one("jooto-key").getOrElse(""),
            boardId = one("board-id").flatMap(_.trim.toLongOption).getOrElse(0L),
            url = one("jooto-url").getOrElse(settings.getString("jooto.url")),
            perPage = settings.getInt("jooto.perPage"),
            requestRetryCount = settings.getInt("jooto.requestRetryCount"),
            interval = settings.getLong("jooto.interval"),
            disableSslVerify = settings.getBoolean("jooto.disableSslVerify")
          )
        )
    val config = AppConfiguration(
      jooto = jooto,
      backlog = BacklogApiConfiguration(one("backlog-url").get, one("backlog-key").get, one("project-key").get),
      exclude = ExcludeOptions.from(rawExclude),
      retryCount = settings.getInt("application.retryCount"),
      checklist = ChecklistImport.from(rawChecklist),
      disableSslVerify = settings.getBoolean("jooto.disableSslVerify")
    )

    implicit val scheduler: Scheduler          = Scheduler.global
    implicit val storageDSL: StorageDSL[Task]  = TaskStorageDSL
    implicit val consoleDSL: ConsoleDSL[Task]  = TaskConsoleDSL
    // The store's file is the Backlog paths' database path.
    implicit val storeDSL: JootoSQLiteStoreDSL = new JootoSQLiteStoreDSL(new BacklogPaths().dbPath.path)

    val cli    = new JootoMigrationCli(config, rawExclude, rawChecklist)
    // Export's success value is dropped, so both branches produce the same type.
    val result = if (command == "export") cli.export().map(_.map(_ => ())) else cli.doImport()
    // runSyncUnsafe blocks until the job ends on the global scheduler. An exception thrown by the
    // job is caught by Try, logged with its stack at debug level and shown as an unknown error.
    Try(result.runSyncUnsafe()) match {
      case Success(Right(())) => 0
      case Success(Left(error)) =>
        Console.err.println(describe(error))
        1
      case Failure(error) =>
        logger.debug(error.getMessage, error)
        Console.err.println(Messages("cli.error.unknown", error.getMessage))
        1
    }
  }

  private def describe(error: AppError): String =
    error match {
      case ValidateParamError(errors)                          => errors.mkString("\n")
      case MappingError(MappingFileNotFound(path))             => Messages("jooto.mapping.error.not_found", path)
      case MappingError(MappingFileUnreadable(path, reason))   => Messages("jooto.mapping.error.unreadable", path, reason)
      // A validation error prints the file's message followed by every failing row, one per line,
      // each starting with a dash.
      case MappingError(MappingValidationError(path, errors))  => (Messages("jooto.mapping.error.invalid", path) +: errors.map("- " + _)).mkString("\n")
      case JootoError(inner)                                   => inner.message
      case StatusLimitError(plan)                              => ConsoleMessagesJooto.statusLimit(plan)
      case ConfirmationCanceled                                => Messages("cli.cancel")
      case UnknownError(ex)                                    => Messages("cli.error.unknown", ex.getMessage)
    }
}
