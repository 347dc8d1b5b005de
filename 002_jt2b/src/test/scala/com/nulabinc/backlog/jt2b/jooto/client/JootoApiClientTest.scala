/*
 * Tests JootoApiClient against the stub: paging, filtering out archived tasks, turning HTTP errors
 * into values, and the monthly quota. The fourth configuration value is the page size, set to 2 so
 * that the six sample tasks span several pages.
 */
package com.nulabinc.backlog.jt2b.jooto.client

import com.nulabinc.backlog.jt2b.jooto.conf.JootoApiConfiguration
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers
import stubs.jooto.JootoApiStub

class JootoApiClientTest extends AnyFunSuite with Matchers {

  private val data = JootoApiStub.load("../../stubs/jooto-sample.json")
  private def client(stub: JootoApiStub, key: String = "jooto-sample-key") = {
    val conf = JootoApiConfiguration(key, 1, stub.url, 2, 3, 0, false)
    new JootoApiClient(conf, new JootoRestClient(conf))
  }

  test("two to a page still reads every task; an API error carries its status and text") {
    val stub = JootoApiStub.start(0, data, perMinuteLimit = 100000)
    try {
      // Six tasks read in pages of two must come back complete and in order; without archived
      // tasks, task 34 is dropped.
      client(stub).tasks(includeArchived = true).map(_.map(_.id)) shouldBe Right(Seq(31, 32, 33, 34, 35, 36))
      client(stub).tasks(includeArchived = false).map(_.map(_.id)) shouldBe Right(Seq(31, 32, 33, 35, 36))
      // A wrong key yields status 401 together with the response text.
      client(stub, "wrong").board() should matchPattern {
        case Left(JootoResponseError(401, m: String)) if m.contains("The API key is missing or invalid.") =>
      }
    } finally stub.stop()
  }

  test("a spent monthly quota gives JootoMonthlyLimitError, and no request is sent after it") {
    // A quota of 2 requests runs out partway through reading the tasks.
    val stub = JootoApiStub.start(0, data, perMinuteLimit = 100000, monthlyLimit = 2)
    val api  = client(stub)
    // The error reports zero requests remaining.
    api.tasks(includeArchived = true) should matchPattern { case Left(JootoMonthlyLimitError(0L, Some(_))) => }
    // With the stand-in gone, any request sent would fail with a connection error instead.
    stub.stop()
    // The error must come from the client's own record of the spent quota.
    api.board() should matchPattern { case Left(_: JootoMonthlyLimitError) => }
  }
}
