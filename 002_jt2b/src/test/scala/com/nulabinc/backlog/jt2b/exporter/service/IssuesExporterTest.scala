/*
 * Runs IssuesExporter end to end against the Jooto API stub and writes into a temporary directory.
 * The test shows that the exporter keeps no memory of earlier downloads: after the output is
 * wiped, a second export of the same tasks writes the attachments again.
 */
package com.nulabinc.backlog.jt2b.exporter.service

import better.files.File
import com.nulabinc.backlog.jt2b.converter.JootoConverter
import com.nulabinc.backlog.jt2b.exporter.conf.{ExcludeOptions, ExportConfig}
import com.nulabinc.backlog.jt2b.jooto.client.{JootoApiClient, JootoRestClient}
import com.nulabinc.backlog.jt2b.jooto.conf.JootoApiConfiguration
import com.nulabinc.backlog.jt2b.mapping.collector.MappingCollector
import com.nulabinc.backlog.migration.common.conf.BacklogPaths
import com.nulabinc.backlog.migration.common.dsl.{ConsoleDSL, TaskConsoleDSL}
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers
import stubs.jooto.JootoApiStub

class IssuesExporterTest extends AnyFunSuite with Matchers {

  private implicit val console: ConsoleDSL[Task] = TaskConsoleDSL

  test("the same exporter run twice downloads the attachments both times") {
    val stub = JootoApiStub.start(0, JootoApiStub.load("../../stubs/jooto-sample.json"), perMinuteLimit = 100000)
    val conf = JootoApiConfiguration("jooto-sample-key", 1, stub.url, 100, 3, 0, false)
    val api  = new JootoApiClient(conf, new JootoRestClient(conf))
    val dir  = File.newTemporaryDirectory()
    // Points the export tree at the temporary directory, so the working directory is never
    // touched.
    val paths = new BacklogPaths { override def outputPath: File = dir }
    // The stub and the directory are released even when an assertion fails.
    try {
      val lists    = api.lists().toOption.get
      val tasks    = api.tasks(includeArchived = true).toOption.get
      val config   = ExportConfig("PRJ", ExcludeOptions.default)
      val exporter = new IssuesExporter(config, api, new JootoConverter("PRJ", lists, Nil, new MappingCollector, config.checklist), paths)
      // A def, so the files are read at call time, after the second run.
      def specs = dir.listRecursively.filter(_.name == "spec.txt").map(_.contentAsString).toList

      exporter.export(tasks).runSyncUnsafe() shouldBe Right(())
      // Wipes the first run's files; if the exporter skipped attachments it had already fetched,
      // no spec.txt would be found afterwards.
      dir.clear()
      exporter.export(tasks).runSyncUnsafe() shouldBe Right(())
      // Exactly one spec.txt with the attachment's content proves that the second run downloaded
      // it again.
      specs shouldBe List("Landing page spec\n- one screen\n- sign-up button\n")
    } finally { stub.stop(); dir.delete() }
  }
}
