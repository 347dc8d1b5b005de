package com.nulabinc.backlog.migration.common.dsl

import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8

import monix.eval.Task

/** Talks to the person at the console. */
trait ConsoleDSL[F[_]] {
  def println(message: String): F[Unit]
  def warnln(message: String): F[Unit]

  /** Shows the message and reads one line of the answer. */
  def read(message: String): F[String]
}

object ConsoleDSL {
  def apply[F[_]](implicit dsl: ConsoleDSL[F]): ConsoleDSL[F] = dsl
}

/** The console on standard output and input. */
object TaskConsoleDSL extends ConsoleDSL[Task] {

  override def println(message: String): Task[Unit] = Task(Console.out.println(message))

  override def warnln(message: String): Task[Unit] = Task(Console.out.println(s"WARN: $message"))

  override def read(message: String): Task[String] =
    Task {
      Console.out.print(message + " ")
      Console.out.flush()
      readLine()
    }

  // Reads byte by byte so that nothing past the line is taken from standard input.
  private def readLine(): String = {
    val line = new ByteArrayOutputStream()
    var next = System.in.read()
    while (next != -1 && next != '\n') {
      line.write(next)
      next = System.in.read()
    }
    new String(line.toByteArray, UTF_8).stripSuffix("\r")
  }
}
