/*
 * Builds a Guice injector from the Backlog API configuration plus the config, Akka and actor
 * modules. It then has the injected ProjectApplicationService populate a fresh ProjectInfo,
 * printing localized start and finish banners around the work. The same ProjectInfo instance is
 * returned to the caller.
 */
package com.nulabinc.backlog.mapping.controllers

import com.google.inject.Guice
import com.nulabinc.backlog.mapping.core._
import com.nulabinc.backlog.mapping.modules.{ActorModule, BacklogModule}
import com.nulabinc.backlog.mapping.service._
import com.nulabinc.backlog.migration.conf.BacklogApiConfiguration
import com.nulabinc.backlog.migration.modules.{AkkaModule, ConfigModule}
import com.nulabinc.backlog.migration.utils.{ConsoleOut, Logging}
import com.osinka.i18n.Messages

import scala.collection.mutable

object MappingController extends Logging {

  def execute(apiConfig: BacklogApiConfiguration): ProjectInfo = {
    val injector = Guice.createInjector(new BacklogModule(apiConfig), new ConfigModule, new AkkaModule, new ActorModule)
    ConsoleOut.println(
      s"""
         |${Messages("cli.project_info.start")}
         |--------------------------------------------------""".stripMargin)

    // ProjectInfo starts with an empty mutable set of strings. The loader receives this instance
    // together with the injector, and it is the object returned afterwards.
    val projectInfo       = new ProjectInfo(mutable.Set.empty[String])
    val projectInfoLoader = injector.getInstance(classOf[ProjectApplicationService])
    projectInfoLoader.execute(injector, projectInfo)

    ConsoleOut.println(
      s"""|--------------------------------------------------
          |${Messages("cli.project_info.finish")}""".stripMargin)

    projectInfo
  }

}
