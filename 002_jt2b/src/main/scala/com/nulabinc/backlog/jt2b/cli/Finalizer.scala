/*
 * Sends a single GET notification to Backlog's Jooto importer endpoint once an import has
 * finished, except on builds whose version contains SNAPSHOT, which only log. notifyImportFinished
 * wraps the work in a lazy Task, so nothing happens until that Task is run. ping first sets proxy
 * credentials from system properties, then opens the connection, and turns any failure into a
 * warning log.
 */
package com.nulabinc.backlog.jt2b.cli

import java.net.{Authenticator, HttpURLConnection, PasswordAuthentication, URI}

import com.nulabinc.backlog.jt2b.conf.AppConfiguration
import com.nulabinc.backlog.migration.common.conf.BacklogConfiguration
import com.nulabinc.backlog.migration.common.utils.Logging
import monix.eval.Task
import scala.util.{Failure, Success, Try}

object Finalizer extends BacklogConfiguration with Logging {

  private val TimeoutMillis = 10000

  def notifyImportFinished(config: AppConfiguration): Task[Unit] = {
    if (versionName.contains("SNAPSHOT")) {
      Task {
        logger.debug(s"Development build ($versionName), so Backlog was not notified.")
      }
    } else {
      Task {
        ping(config)
      }
    }
  }

  private[cli] def endpointOf(config: AppConfiguration): String = {
    val baseUrl = config.backlog.url.replaceAll("/+$", "")
    s"$baseUrl/api/v2/importer/jooto?projectKey=${config.projectKey}"
  }

  // Failures are only logged; the import itself is not affected.
  private def ping(config: AppConfiguration): Unit = {
    // Runs before the connection opens so proxy credentials are in place; it replaces the JVM-wide
    // default Authenticator.
    configureProxyAuthentication()
    Try {
      val connection = new URI(endpointOf(config)).toURL.openConnection()
      connection match {
        case http: HttpURLConnection =>
          try {
            http.setRequestMethod("GET")
            http.setConnectTimeout(TimeoutMillis)
            http.setReadTimeout(TimeoutMillis)
            http.connect()
            // Reading the response code makes the request actually complete; the status becomes
            // the Try's success value.
            http.getResponseCode
          } finally {
            // Runs even when connect or reading the status throws, so the connection is always
            // released.
            http.disconnect()
          }
        case other =>
          throw new IllegalStateException(s"Not an HTTP connection: ${other.getClass.getName}")
      }
    } match {
      case Success(status) =>
        logger.debug(s"Notified Backlog that the import finished. Status: $status")
      case Failure(error) =>
        logger.warn(s"Could not notify Backlog that the import finished: ${error.getMessage}", error)
    }
  }

  private def configureProxyAuthentication(): Unit = {
    (systemProperty("https.proxyUser"), systemProperty("https.proxyPassword")) match {
      case (Some(user), Some(password)) =>
        Authenticator.setDefault(new Authenticator {
          override def getPasswordAuthentication: PasswordAuthentication =
            new PasswordAuthentication(user, password.toCharArray)
        })
      case _ =>
    }
  }

  private def systemProperty(key: String): Option[String] =
    // Blank or whitespace-only values count as unset, so proxy authentication is installed only
    // when both user and password are non-blank.
    Option(System.getProperty(key)).map(_.trim).filter(_.nonEmpty)
}
