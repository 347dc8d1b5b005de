/*
 * init proposes a destination for every Jooto user and list and writes both CSV files. After the
 * person edits them, readUserMappings and readStatusMappings read them back through read, which
 * reports a missing or unparsable file. Rows then go through validated, which gathers every bad
 * row into one error instead of stopping at the first. Rows are turned to and from CSV fields by
 * the JootoMappingEncoder and JootoMappingDecoder instances imported above.
 */
package com.nulabinc.backlog.jt2b.mapping.service

import java.nio.file.{Path, Paths}

import com.nulabinc.backlog.jt2b.mapping.codec.JootoMappingDecoder._
import com.nulabinc.backlog.jt2b.mapping.codec.JootoMappingEncoder._
import com.nulabinc.backlog.jt2b.mapping.domain.{JootoMappingStatus, JootoMappingUser}
import com.nulabinc.backlog.migration.common.conf.BacklogApiConfiguration
import com.nulabinc.backlog.migration.common.domain.{BacklogStatus, BacklogUser}
import com.nulabinc.backlog.migration.common.domain.mappings._
import com.nulabinc.backlog.migration.common.dsl.{ConsoleDSL, StorageDSL}
import com.nulabinc.backlog.migration.common.errors._
import com.nulabinc.backlog.migration.common.utils.Logging
import com.osinka.i18n.Messages
import monix.eval.Task
import org.apache.commons.csv.{CSVFormat, CSVParser, CSVPrinter, CSVRecord}

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
  * The mapping files that the export writes and the person edits before the import:
  * `mapping/users.csv` (Jooto user to Backlog login) and `mapping/statuses.csv` (Jooto list to
  * Backlog status name).
  */
object JootoMappingFiles extends Logging {

  /**
   * Relative paths, resolved by the StorageDSL that reads and writes them; the tests find the
   * files under mapping/ in the working directory.
   */
  val usersPath: Path    = Paths.get("mapping", "users.csv")
  val statusesPath: Path = Paths.get("mapping", "statuses.csv")

  private val UserHeader   = Seq("jooto_user_id", "jooto_name", "jooto_email", "backlog_user_id")
  private val StatusHeader = Seq("jooto_list_id", "jooto_list", "backlog_status")

  /**
    * Writes both files. A user goes to the destination user of the same mail address, or else of
    * the same name; a list goes to the destination status of the same name, or else to a new
    * status of its own name.
    */
  def init(
      srcUsers: Seq[JootoMappingUser],
      srcStatuses: Seq[JootoMappingStatus],
      srcCustomStatusNames: Seq[String],
      dstUsers: Seq[BacklogUser],
      dstStatuses: Seq[BacklogStatus],
      backlog: BacklogApiConfiguration
  )(implicit storageDSL: StorageDSL[Task], consoleDSL: ConsoleDSL[Task]): Task[Unit] = {
    val users = srcUsers.map { user =>
      // A mail match is tried over all destination users before any name match, and only for a
      // Jooto user with an email, so an empty email never matches. Mail is compared ignoring case,
      // name exactly.
      val found = dstUsers
        .find(dst => user.email.nonEmpty && dst.optMailAddress.exists(_.equalsIgnoreCase(user.email)))
        .orElse(dstUsers.find(_.name == user.name))
      // A matched user without a login leaves the row blank, just like no match. readUserMappings
      // later rejects blank rows.
      userMapping(user, found.flatMap(_.optUserId).map(BacklogUserMappingItem))
    }
    val statuses = srcStatuses.map { status =>
      // Status names are compared trimmed, and the destination's trimmed name is proposed, e.g.
      // list " Doing " gets Doing. Failing that, the list's own untrimmed name is proposed only if
      // it is in srcCustomStatusNames; otherwise the row is blank.
      val found = dstStatuses
        .find(_.name.trimmed == status.name.trim)
        .map(_.name.trimmed)
        .orElse(Some(status.name).filter(srcCustomStatusNames.contains))
      statusMapping(status, found.map(BacklogStatusMappingItem))
    }
    // Users are written before statuses and the message is printed last, so a failed write is
    // never followed by the announcement.
    for {
      _ <- storageDSL.write(usersPath, csv(UserHeader, users.map(userEncoder.encode)))
      _ <- storageDSL.write(statusesPath, csv(StatusHeader, statuses.map(statusEncoder.encode)))
      _ <- consoleDSL.println(Messages("jooto.mapping.created", usersPath, statusesPath, backlog.url))
    } yield ()
  }

  /**
    * The lists named in the status mapping file; none when it is missing or unreadable, which
    * reading the status mappings then reports.
    */
  def readSourceStatuses(storageDSL: StorageDSL[Task]): Task[Seq[JootoMappingStatus]] =
    // A missing or unreadable file gives an empty list rather than an error. Only each row's
    // source list is kept.
    read(statusesPath, statusDecoder.decode)(storageDSL).map(_.map(_.map(_.src)).getOrElse(Seq.empty))

  /** Every row must name a user of the destination space. */
  def readUserMappings(dstUsers: Seq[BacklogUser])(implicit
      storageDSL: StorageDSL[Task]
  ): Task[Either[MappingFileError, Seq[ValidatedUserMapping[JootoMappingUser]]]] = {
    // Logins are compared exactly, after trimming only the file's value, so a login that differs
    // in case is rejected as unknown.
    val logins = dstUsers.flatMap(_.optUserId).toSet
    read[UserMapping[JootoMappingUser]](usersPath, userDecoder.decode).map(_.flatMap { mappings =>
      validated(usersPath, mappings) { mapping =>
        // A blank or whitespace-only cell counts as empty, and the login is stored trimmed, e.g. "
        // taro " becomes taro.
        mapping.optDst.map(_.value.trim).filter(_.nonEmpty) match {
          case None                                    => Left(Messages("jooto.mapping.error.user_empty", mapping.srcDisplayValue))
          case Some(login) if !logins.contains(login) => Left(Messages("jooto.mapping.error.user_unknown", mapping.srcDisplayValue, login))
          case Some(login) => Right(ValidatedUserMapping(mapping.src, mapping.srcDisplayValue, BacklogUserMappingItem(login)))
        }
      }
    })
  }

  /**
    * Every row of the given lists must name a status: one the destination has, or a new one.
    */
  def readStatusMappings(dstStatuses: Seq[BacklogStatus], listNames: Seq[String])(implicit
      storageDSL: StorageDSL[Task]
  ): Task[Either[MappingFileError, Seq[ValidatedStatusMapping[JootoMappingStatus]]]] =
    read[StatusMapping[JootoMappingStatus]](statusesPath, statusDecoder.decode).map(_.flatMap { mappings =>
      // Rows are matched to listNames by list name, not id. Rows for other lists are dropped
      // before checking, so their blank destinations cannot fail the import.
      validated(statusesPath, mappings.filter(mapping => listNames.contains(mapping.src.name))) { mapping =>
        // Any non-empty destination is accepted as it stands. It is neither trimmed nor checked
        // against dstStatuses, so a name the destination lacks is taken as a status to create.
        mapping.optDst.filter(_.value.nonEmpty) match {
          case None      => Left(Messages("jooto.mapping.error.status_empty", mapping.srcDisplayValue))
          case Some(dst) => Right(ValidatedStatusMapping(mapping.src, mapping.srcDisplayValue, dst))
        }
      }
    })

  /**
   * Each row is checked exactly once. If any check fails, the result is one MappingValidationError
   * holding all messages in row order; otherwise it is the converted rows in the same order, and
   * empty input gives an empty Right.
   */
  private def validated[A, B](path: Path, values: Seq[A])(check: A => Either[String, B]): Either[MappingFileError, Seq[B]] = {
    val checked = values.map(check)
    val errors  = checked.collect { case Left(error) => error }
    if (errors.nonEmpty) Left(MappingValidationError(path, errors)) else Right(checked.collect { case Right(value) => value })
  }

  private def read[A](path: Path, decode: CSVRecord => A)(implicit storageDSL: StorageDSL[Task]): Task[Either[MappingFileError, Seq[A]]] =
    // Existence is checked first, so a missing file is reported as not found rather than as a read
    // failure.
    storageDSL.exists(path).flatMap {
      case false => Task.pure(Left(MappingFileNotFound(path)))
      case true =>
        storageDSL.read(path).map { text =>
          // Parsing and decoding both run inside Try, so an exception from either becomes
          // MappingFileUnreadable carrying its message.
          Try(records(text).map(decode)).toEither.left.map(error => MappingFileUnreadable(path, error.getMessage))
        }
    }

  private def records(text: String): Seq[CSVRecord] =
    // The first record is taken as the header and is not returned, so a file holding only the
    // header gives no rows.
    CSVParser.parse(text, CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get()).getRecords.asScala.toSeq

  /**
   * Header and rows use the default CSV format, which quotes fields where needed and ends every
   * record with CRLF.
   */
  private def csv(header: Seq[String], rows: Seq[Seq[String]]): String = {
    val out     = new java.lang.StringBuilder
    val printer = new CSVPrinter(out, CSVFormat.DEFAULT)
    (header +: rows).foreach(row => printer.printRecord(row.asJava))
    // Flushing before reading the builder ensures every printed record is in the returned text.
    printer.flush()
    out.toString
  }

  private def userMapping(user: JootoMappingUser, dst: Option[BacklogUserMappingItem]): UserMapping[JootoMappingUser] =
    // A plain UserMapping carrying the user, its display value and the proposed login, which may
    // be None.
    new UserMapping[JootoMappingUser] {
      override val src: JootoMappingUser                    = user
      override val srcDisplayValue: String                  = user.displayValue
      override val optDst: Option[BacklogUserMappingItem]   = dst
    }

  private def statusMapping(status: JootoMappingStatus, dst: Option[BacklogStatusMappingItem]): StatusMapping[JootoMappingStatus] =
    new StatusMapping[JootoMappingStatus] {
      override val src: JootoMappingStatus                  = status
      override val srcDisplayValue: String                  = status.displayValue
      override val optDst: Option[BacklogStatusMappingItem] = dst
    }
}
