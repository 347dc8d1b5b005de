/*
 * Tests the syntax extensions for a Task that carries an Either. Steps wrapped with handleError,
 * or lifted from a plain Task with lift, chain in a for-comprehension that stops at the first
 * Left, and value turns the chain back into a Task of Either. mapError changes only the Left side.
 */
package com.nulabinc.backlog.migration.common.shared

import com.nulabinc.backlog.migration.common.shared.syntax._
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers

import scala.collection.mutable.ArrayBuffer

class SyntaxTest extends AnyFunSuite with Matchers {

  test("the first Left stops the steps after it from running; mapError maps only the error") {
    def program(failAt: Int) = {
      // ran records each step as it runs, so the test can see which steps came after a Left and
      // were skipped.
      val ran = ArrayBuffer.empty[Int]
      def step(n: Int): Task[Either[String, Int]] = Task { ran += n; if (n == failAt) Left(s"failed at $n") else Right(n) }
      val steps = for {
        a <- step(1).handleError
        b <- Task { ran += 2; a + 2 }.lift
        c <- step(3).handleError
        d <- step(4).handleError
      } yield a + b + c + d
      (steps.value.runSyncUnsafe(), ran.toSeq)
    }

    // failAt 0 matches no step, so all four run: a = 1, b = a + 2 = 3, c = 3 and d = 4 give 1 + 3
    // + 3 + 4 = 11.
    program(failAt = 0) shouldBe (Right(11), Seq(1, 2, 3, 4))
    // Step 3 gives a Left, so step 4 never runs, and its message becomes the result.
    program(failAt = 3) shouldBe (Left("failed at 3"), Seq(1, 2, 3))

    Task.pure[Either[String, Int]](Left("four")).mapError(_.length).runSyncUnsafe() shouldBe Left(4)
    Task.pure[Either[String, Int]](Right(7)).mapError(_.length).runSyncUnsafe() shouldBe Right(7)
  }
}
