/*
 * Stores exported statuses in a src_statuses table of a SQLite file. createTable makes the table
 * if needed, replaceSrcStatuses overwrites its rows, and allSrcStatuses reads them back as custom
 * statuses in display order. Each call is a Task that opens its own JDBC connection when run and
 * closes it afterwards, so nothing is shared between calls and nothing happens until the Task
 * runs.
 */
package com.nulabinc.backlog.jt2b.persistence.store

import java.nio.file.Path
import java.sql.{Connection, DriverManager}

import com.nulabinc.backlog.migration.common.domain.{BacklogCustomStatus, BacklogStatusName}
import com.nulabinc.backlog.migration.common.domain.exports.ExistingExportedBacklogStatus
import com.nulabinc.backlog.migration.common.dsl.StoreDSL
import monix.eval.Task

import scala.collection.mutable.ListBuffer

/**
  * The SQLite file beside the export, holding the statuses that the importer creates.
  */
class JootoSQLiteStoreDSL(dbPath: Path) extends StoreDSL[Task] {

  def createTable(): Task[Unit] =
    withConnection { connection =>
      connection.createStatement().executeUpdate(
        "CREATE TABLE IF NOT EXISTS src_statuses (id INTEGER PRIMARY KEY, name TEXT NOT NULL, " +
          "display_order INTEGER NOT NULL, color TEXT NOT NULL)"
      )
      ()
    }

  /** Replaces every stored status with these, in one transaction. */
  def replaceSrcStatuses(statuses: Seq[ExistingExportedBacklogStatus]): Task[Unit] =
    withConnection { connection =>
      // With autocommit off, the delete and every insert become visible together at the single
      // commit below.
      connection.setAutoCommit(false)
      connection.createStatement().executeUpdate("DELETE FROM src_statuses")
      val insert = connection.prepareStatement("INSERT INTO src_statuses (id, name, display_order, color) VALUES (?, ?, ?, ?)")
      statuses.map(_.status).foreach { status =>
        insert.setLong(1, status.id)
        insert.setString(2, status.name.value)
        insert.setInt(3, status.order)
        insert.setString(4, status.colorCodeHex)
        insert.executeUpdate()
      }
      connection.commit()
    }

  override def allSrcStatuses: Task[Seq[ExistingExportedBacklogStatus]] =
    withConnection { connection =>
      // Rows are returned sorted by display_order; rows with equal order come back in no defined
      // order.
      val rows   = connection.createStatement().executeQuery("SELECT id, name, display_order, color FROM src_statuses ORDER BY display_order")
      val result = ListBuffer.empty[ExistingExportedBacklogStatus]
      while (rows.next()) {
        result += ExistingExportedBacklogStatus(
          BacklogCustomStatus(rows.getLong(1), BacklogStatusName(rows.getString(2)), rows.getInt(3), rows.getString(4))
        )
      }
      result.toSeq
    }

  private def withConnection[A](f: Connection => A): Task[A] =
    Task {
      val connection = DriverManager.getConnection(s"jdbc:sqlite:$dbPath")
      // The connection is closed in finally, so a failing f still releases it, and the Task fails
      // with f's exception.
      try f(connection)
      finally connection.close()
    }
}
