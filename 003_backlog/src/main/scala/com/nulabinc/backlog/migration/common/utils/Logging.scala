package com.nulabinc.backlog.migration.common.utils

import com.nulabinc.backlog.migration.common.conf.BacklogConfiguration
import com.osinka.i18n.Lang
import org.slf4j.{Logger, LoggerFactory}

/**
 * A logger, and the user's language as the implicit that messages are looked up in.
 */
trait Logging extends BacklogConfiguration {

  val logger: Logger = LoggerFactory.getLogger(getClass)

  implicit def lang: Lang = userLang
}
