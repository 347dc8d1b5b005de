package com.nulabinc.backlog.migration.common.modules

import com.google.inject.{AbstractModule, Guice, Injector}
import com.nulabinc.backlog.migration.common.conf.BacklogApiConfiguration

/**
 * Makes the services, the API client and the paths for one Backlog space and project.
 */
object ServiceInjector {

  def createInjector(apiConfig: BacklogApiConfiguration): Injector =
    Guice.createInjector(new AbstractModule {
      override def configure(): Unit = bind(classOf[BacklogApiConfiguration]).toInstance(apiConfig)
    })
}
