/*
 * Exposes application.conf values through a mixin trait backed by one lazily loaded Config shared
 * by all users.
 */
package com.nulabinc.backlog.migration.common.conf

import com.osinka.i18n.Lang
import com.typesafe.config.{Config, ConfigFactory}

/**
 * Settings read from application.conf.
 */
trait BacklogConfiguration {

  def versionName: String = BacklogConfiguration.config.getString("application.version")

  def iaah: String = BacklogConfiguration.config.getString("application.iaah")

  def userLang: Lang = BacklogConfiguration.userLang
}

object BacklogConfiguration {

  /**
   * Loaded on first use; any key that is missing makes its getString call throw.
   */
  lazy val config: Config = ConfigFactory.load()

  lazy val userLang: Lang = Lang(config.getString("application.language"))
}
