package com.nulabinc.backlog.migration.common.shared

import monix.eval.Task

object syntax {

  /**
   * A task that ends in an error or a value; in a for-comprehension, the first error stops the
   * rest from running.
   */
  final case class TaskEither[+E, +A](value: Task[Either[E, A]]) {

    def map[B](f: A => B): TaskEither[E, B] = TaskEither(value.map(_.map(f)))

    def flatMap[E2 >: E, B](f: A => TaskEither[E2, B]): TaskEither[E2, B] =
      TaskEither(value.flatMap {
        case Left(error)  => Task.pure(Left(error))
        case Right(found) => f(found).value
      })
  }

  implicit class TaskEitherOps[E, A](private val task: Task[Either[E, A]]) extends AnyVal {

    def handleError: TaskEither[E, A] = TaskEither(task)

    def mapError[E2](f: E => E2): Task[Either[E2, A]] = task.map(_.left.map(f))
  }

  implicit class TaskOps[A](private val task: Task[A]) extends AnyVal {

    /** The task as one that never ends in an error value. */
    def lift: TaskEither[Nothing, A] = TaskEither(task.map(Right(_)))
  }
}
