package com.nulabinc.backlog.migration.importer.core

import com.nulabinc.backlog.migration.common.conf.{BacklogApiConfiguration, BacklogPaths}
import com.nulabinc.backlog.migration.common.dsl.{ConsoleDSL, StoreDSL}
import com.nulabinc.backlog.migration.common.modules.ServiceInjector
import com.nulabinc.backlog.migration.common.service.{BacklogRestClient, ProjectService, UserService}
import com.nulabinc.backlog.migration.common.utils.Logging
import com.nulabinc.backlog.migration.importer.service.ProjectImporter
import com.osinka.i18n.Messages
import monix.eval.Task

/**
 * Imports the export tree, whose users and statuses are already those of the destination, and
 * the statuses kept in the store, into the configured Backlog project.
 */
object Boot extends Logging {

  def execute(apiConfig: BacklogApiConfiguration, dryRun: Boolean, retryCount: Int)(implicit
      consoleDSL: ConsoleDSL[Task],
      storeDSL: StoreDSL[Task]
  ): Task[Either[Throwable, Unit]] = {
    val injector = ServiceInjector.createInjector(apiConfig)
    val importer = new ProjectImporter(
      client = injector.getInstance(classOf[BacklogRestClient]),
      paths = injector.getInstance(classOf[BacklogPaths]),
      projectService = injector.getInstance(classOf[ProjectService]),
      userService = injector.getInstance(classOf[UserService]),
      projectKey = apiConfig.projectKey,
      retryCount = retryCount
    )

    val imported =
      for {
        statuses <- storeDSL.allSrcStatuses
        _        <- consoleDSL.println(Messages("import.start", apiConfig.projectKey))
        // In a dry run the tree is read and counted, and nothing is created.
        summary  <- Task(if (dryRun) importer.count() else importer.execute(statuses))
        _        <- consoleDSL.println(
          Messages(if (dryRun) "import.dry_run" else "import.end", summary.issues, summary.comments, apiConfig.projectKey, summary.failed)
        )
      } yield ()

    imported.attempt
  }
}
