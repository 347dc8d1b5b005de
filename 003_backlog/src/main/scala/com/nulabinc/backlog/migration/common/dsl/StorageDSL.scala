/*
 * Declares file operations over an effect `F`. `TaskStorageDSL` implements them as suspended
 * `java.nio` calls, which run and may throw only when the task runs. Text is always UTF-8.
 */
package com.nulabinc.backlog.migration.common.dsl

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import monix.eval.Task

/** Reads and writes files. */
trait StorageDSL[F[_]] {
  def createDirectory(path: Path): F[Unit]
  def exists(path: Path): F[Boolean]
  def read(path: Path): F[String]

  /** Writes the content, replacing the file if there is one. */
  def write(path: Path, content: String): F[Unit]
}

object TaskStorageDSL extends StorageDSL[Task] {

  override def createDirectory(path: Path): Task[Unit] = Task(Files.createDirectories(path)).map(_ => ())

  override def exists(path: Path): Task[Boolean] = Task(Files.exists(path))

  override def read(path: Path): Task[String] = Task(new String(Files.readAllBytes(path), UTF_8))

  override def write(path: Path, content: String): Task[Unit] =
    Task {
      // A bare file name has no parent and skips this step. Otherwise missing folders are created
      // first, so the write does not fail for lack of them.
      Option(path.getParent).foreach(Files.createDirectories(_))
      Files.write(path, content.getBytes(UTF_8))
    }.map(_ => ())
}
