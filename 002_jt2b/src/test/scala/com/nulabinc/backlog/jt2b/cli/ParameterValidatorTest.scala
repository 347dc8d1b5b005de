/*
 * Checks that ParameterValidator gathers every parameter and connection problem into one ordered
 * list of messages instead of stopping at the first. Each test calls the errors helper, whose
 * defaults form a valid set of parameters against Jooto and Backlog API stubs started once for the
 * suite, and overrides only the values it means to break. Expected texts come from Messages in the
 * configured user language, so they match whatever language is configured.
 */
package com.nulabinc.backlog.jt2b.cli

import com.nulabinc.backlog.jt2b.conf.AppConfiguration
import com.nulabinc.backlog.jt2b.exporter.conf.{ChecklistImport, ExcludeOptions}
import com.nulabinc.backlog.jt2b.jooto.client.{JootoApiClient, JootoRestClient}
import com.nulabinc.backlog.jt2b.jooto.conf.JootoApiConfiguration
import com.nulabinc.backlog.migration.common.conf.{BacklogApiConfiguration, BacklogConfiguration}
import com.osinka.i18n.{Lang, Messages}
import org.scalatest.BeforeAndAfterAll
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers
import stubs.backlog.BacklogApiStub
import stubs.jooto.JootoApiStub

class ParameterValidatorTest extends AnyFunSuite with Matchers with BeforeAndAfterAll {

  /**
   * Port 0 lets the stub take any free port, and the very high per-minute limit keeps rate
   * limiting from slowing the suite.
   */
  private val jooto   = JootoApiStub.start(0, JootoApiStub.load("../../stubs/jooto-sample.json"), perMinuteLimit = 100000)
  private val backlog = BacklogApiStub.start(0, BacklogApiStub.load("../../stubs/backlog-seed.json"))
  override def afterAll(): Unit = { jooto.stop(); backlog.stop() }
  private implicit val lang: Lang = BacklogConfiguration.userLang

  /**
   * Builds the configuration the way the application does and returns the validator's messages;
   * the raw exclude and checklist values go in both parsed and as given, so the validator can name
   * the bad entries.
   */
  private def errors(key: String = "jooto-sample-key", board: Long = 1, url: String = jooto.url, backlogKey: String = "backlog-sample-key",
                     project: String = "SAMPLE", exclude: List[String] = Nil, checklist: Option[String] = None): Seq[String] = {
    val j      = JootoApiConfiguration(key, board, url, 100, 0, 0, false)
    val config = AppConfiguration(Some(j), BacklogApiConfiguration(backlog.url, backlogKey, project),
      ExcludeOptions.from(exclude), 0, ChecklistImport.from(checklist))
    new ParameterValidator(config, exclude, checklist).validate(new JootoApiClient(j, new JootoRestClient(j)))
  }

  test("every problem is reported together") {
    // Order is part of the result: Jooto parameters, then exclude and checklist values (trimmed
    // and lower-cased, so "Foo" is reported as "foo"), then the project key, Backlog access, and
    // finally the failed lookup of board 0.
    errors(key = " ", board = 0, backlogKey = "wrong", project = "sample", exclude = List("comment, Foo"), checklist = Some(" Tree")) shouldBe Seq(
      Messages("jooto.param.error.api_key"), Messages("jooto.param.error.board_id"), Messages("jooto.param.error.exclude", "foo"),
      Messages("jooto.param.error.checklist", "tree", ChecklistImport.supportedValues), Messages("cli.param.error.project_key", "sample"),
      Messages("cli.param.error.disable.access", Messages("common.dst")), Messages("jooto.error.board_not_found", "0"))
  }

  test("a Jooto URL without a scheme is reported, and the board cannot be read") {
    // The URL is reported, yet the board lookup still runs and fails for board 1.
    errors(url = "example.com") shouldBe
      Seq(Messages("jooto.param.error.url", "example.com"), Messages("jooto.error.board_not_found", "1"))
  }

  test("nothing is reported when all is right") {
    errors(exclude = List("Comment,attachment"), checklist = Some("child_issue")) shouldBe empty
  }
}
