/*
 * Covers JootoMappingFiles, which writes the user and list mapping CSVs and reads them back with
 * validation. The tests share the files at usersPath and statusesPath, which resolve relative to
 * the working directory, and each test writes or deletes what it needs before reading. write ends
 * every row with CRLF, and rows drops the header line so that only data rows are compared.
 */
package com.nulabinc.backlog.jt2b.mapping.service

import java.nio.file.Path

import better.files.File
import com.nulabinc.backlog.jt2b.mapping.domain.{JootoMappingStatus, JootoMappingUser}
import com.nulabinc.backlog.jt2b.mapping.service.JootoMappingFiles._
import com.nulabinc.backlog.migration.common.conf.{BacklogApiConfiguration, BacklogConfiguration}
import com.nulabinc.backlog.migration.common.domain.{BacklogDefaultStatus, BacklogStatusName, BacklogUser}
import com.nulabinc.backlog.migration.common.dsl.{ConsoleDSL, StorageDSL, TaskConsoleDSL, TaskStorageDSL}
import com.nulabinc.backlog.migration.common.errors._
import com.osinka.i18n.{Lang, Messages}
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers

class JootoMappingFilesTest extends AnyFunSuite with Matchers {

  private implicit val storage: StorageDSL[Task] = TaskStorageDSL
  private implicit val console: ConsoleDSL[Task] = TaskConsoleDSL
  private implicit val lang: Lang                = BacklogConfiguration.userLang

  /**
   * Destination users whose mail address is their login at example.com.
   */
  private def dst(id: Long, login: String, name: String) = BacklogUser(Some(id), Some(login), None, name, Some(s"$login@example.com"), 2)
  private val dstUsers    = Seq(dst(2, "taro", "Taro Y"), dst(3, "hanako", "Hanako S"))
  private val dstStatuses = Seq(BacklogDefaultStatus(1, BacklogStatusName("未対応"), 1000), BacklogDefaultStatus(2, BacklogStatusName("処理中 "), 2000))
  private def write(path: Path, lines: String*): Unit = storage.write(path, lines.map(_ + "\r\n").mkString).runSyncUnsafe()
  private def rows(path: Path) = File(path).lines.toSeq.tail

  test("init seeds users by mail address, then by name, and lists by the status of the same name") {
    init(Seq(JootoMappingUser(1, "Hanako S", "TARO@example.com"), JootoMappingUser(2, "Hanako S", ""), JootoMappingUser(3, "Nobody", "n@x")),
      Seq(JootoMappingStatus(11, "処理中"), JootoMappingStatus(12, "New one")), Seq("New one"),
      dstUsers, dstStatuses, BacklogApiConfiguration("http://b", "k", "P")).runSyncUnsafe()
    // User 1 is matched by mail address despite the upper-case spelling, even though its name
    // equals another destination user's; user 2 has no address and falls back to its name; user 3
    // matches neither and is left blank.
    rows(usersPath) shouldBe Seq("1,Hanako S,TARO@example.com,taro", "2,Hanako S,,hanako", "3,Nobody,n@x,")
    // List 11 maps to the destination status whose trimmed name matches; list 12 is named in the
    // third argument and maps to its own name.
    rows(statusesPath) shouldBe Seq("11,処理中,処理中", "12,New one,New one")
  }

  test("reading lists every empty target and unknown user, and every empty status of the given lists") {
    // The padded " taro " is accepted, so targets are trimmed before lookup.
    write(usersPath, "jooto_user_id,jooto_name,jooto_email,backlog_user_id", "1,Taro,t@x, taro ", "2,Hanako,,", "3,Jiro,j@x,nobody")
    // Both problems come back together in one error; the unknown one names the user as name and
    // address, plus the unknown login.
    readUserMappings(dstUsers).runSyncUnsafe() shouldBe Left(MappingValidationError(usersPath, Seq(
      Messages("jooto.mapping.error.user_empty", "Hanako"), Messages("jooto.mapping.error.user_unknown", "Jiro <j@x>", "nobody"))))
    write(statusesPath, "jooto_list_id,jooto_list,backlog_status", "11,To do,未対応", "12,Doing,  ", "13,Other,")
    // Only lists named in the second argument are checked, so the blank target of list 13 goes
    // unreported, while a whitespace-only target counts as empty.
    readStatusMappings(dstStatuses, Seq("To do", "Doing")).runSyncUnsafe() shouldBe
      Left(MappingValidationError(statusesPath, Seq(Messages("jooto.mapping.error.status_empty", "Doing"))))
  }

  test("a missing file and a row with too few columns are told apart") {
    File(statusesPath).delete(swallowIOExceptions = true)
    // A missing file is a separate error, not an empty mapping.
    readStatusMappings(dstStatuses, Seq("To do")).runSyncUnsafe() shouldBe Left(MappingFileNotFound(statusesPath))
    write(usersPath, "jooto_user_id,jooto_name,jooto_email,backlog_user_id", "1,Taro,t@x")
    // A row shorter than the header counts as an unreadable file, not as a validation error.
    readUserMappings(dstUsers).runSyncUnsafe() should matchPattern { case Left(MappingFileUnreadable(`usersPath`, _)) => }
  }
}
