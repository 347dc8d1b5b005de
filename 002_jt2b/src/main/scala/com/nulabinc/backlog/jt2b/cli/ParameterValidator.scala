/*
 * Validates the settings for a Jooto-to-Backlog run and returns each problem as a localized
 * message, so an empty result means the run may proceed. validate covers export,
 * validateBacklogOnly only the Backlog side, and validateImport adds the iaah check to that.
 * Message lists are concatenated rather than short-circuited, so the network checks run even after
 * local parameters fail.
 */
package com.nulabinc.backlog.jt2b.cli

import java.net.URI

import com.nulabinc.backlog.jt2b.conf.AppConfiguration
import com.nulabinc.backlog.jt2b.exporter.conf.{ChecklistImport, ExcludeOptions}
import com.nulabinc.backlog.jt2b.jooto.client.JootoApiClient
import com.nulabinc.backlog.migration.common.conf.BacklogConfiguration
import com.nulabinc.backlog.migration.common.modules.ServiceInjector
import com.nulabinc.backlog.migration.common.service.SpaceService
import com.nulabinc.backlog.migration.common.utils.Logging
import com.osinka.i18n.Messages

import scala.util.Try

class ParameterValidator(
    config:        AppConfiguration,
    rawExclude:    List[String],
    rawChecklist:  Option[String])
    extends BacklogConfiguration with Logging {

  def validate(api: JootoApiClient): Seq[String] = {
    // All five checks run, and their messages keep this order, with the remote board lookup last.
    validateJootoParams() ++ validateExclude() ++ validateChecklist() ++ validateBacklogOnly() ++ validateJootoAccess(api)
  }

  def validateBacklogOnly(): Seq[String] = {
    validateProjectKey() ++ validateBacklogAccess()
  }

  def validateImport(): Seq[String] = {
    validateBacklogOnly() ++ validateIaah()
  }

  private def validateIaah(): Seq[String] = {
    // A value holding only whitespace counts as missing.
    if (iaah.trim.nonEmpty) {
      Seq.empty[String]
    } else {
      Seq(Messages("cli.param.error.iaah"))
    }
  }

  private def validateJootoParams(): Seq[String] = {
    // When no Jooto section is configured the Option is empty, so no Jooto parameter errors arise.
    config.jooto.toSeq.flatMap { jooto =>
      val apiKey  = if (jooto.apiKey.trim.isEmpty) Seq(Messages("jooto.param.error.api_key")) else Seq.empty[String]
      // Zero and negative ids are rejected, e.g. 0 yields one error.
      val boardId = if (jooto.boardId <= 0L)       Seq(Messages("jooto.param.error.board_id")) else Seq.empty[String]
      val url     = if (!isValidUrl(jooto.baseUrl))   Seq(Messages("jooto.param.error.url", jooto.url)) else Seq.empty[String]
      apiKey ++ boardId ++ url
    }
  }

  private def validateExclude(): Seq[String] = {
    ExcludeOptions.unsupported(rawExclude).map { value =>
      Messages("jooto.param.error.exclude", value)
    }
  }

  private def validateChecklist(): Seq[String] = {
    ChecklistImport.unsupported(rawChecklist).map { value =>
      Messages("jooto.param.error.checklist", value, ChecklistImport.supportedValues)
    }.toSeq
  }

  private def validateProjectKey(): Seq[String] = {
    // The pattern needs one or more uppercase letters, digits or underscores: "PROJ_1" passes,
    // while "Proj" and "" fail.
    if (!config.projectKey.matches("^[0-9A-Z_]+$")) {
      Seq(Messages("cli.param.error.project_key", config.projectKey))
    } else {
      Seq.empty[String]
    }
  }

  private def validateBacklogAccess(): Seq[String] = {
    // Any exception while building the injector or fetching the space becomes one access error,
    // and the cause goes only to the debug log.
    Try {
      ServiceInjector.createInjector(config.backlog).getInstance(classOf[SpaceService]).space
    }.fold(
      { error =>
        logger.debug(s"Backlog access check failed: ${error.getMessage}", error)
        Seq(Messages("cli.param.error.disable.access", Messages("common.dst")))
      },
      { _ =>
        Seq.empty[String]
      }
    )
  }

  private def validateJootoAccess(api: JootoApiClient): Seq[String] = {
    api.board() match {
      case Right(_) =>
        Seq.empty[String]
      case Left(error) =>
        logger.debug(s"Jooto access check failed: ${error.message}")
        // mkString turns Some(42) into "42" and a missing Jooto section into an empty string.
        Seq(Messages("jooto.error.board_not_found", config.jooto.map(_.boardId).mkString))
    }
  }

  // A URL is valid only when it parses and has both a scheme and a host
  private def isValidUrl(value: String): Boolean = {
    Try {
      // A malformed string makes the constructor throw, which Try maps to false; "example.com"
      // parses but has no scheme, so it also fails.
      val uri = new URI(value)
      uri.getScheme != null && uri.getHost != null
    }.getOrElse(false)
  }
}
