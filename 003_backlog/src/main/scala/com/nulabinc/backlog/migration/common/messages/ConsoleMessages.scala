/*
 * Looks up console texts by message key, in the language the configuration sets for the user. Each
 * is a `def`, so the lookup runs again on every call.
 */
package com.nulabinc.backlog.migration.common.messages

import com.nulabinc.backlog.migration.common.conf.BacklogConfiguration
import com.osinka.i18n.Messages

object ConsoleMessages {

  private implicit def lang: com.osinka.i18n.Lang = BacklogConfiguration.userLang

  def confirm: String = Messages("cli.confirm")

  object Mappings {
    def userItem: String   = Messages("common.users")
    def statusItem: String = Messages("common.statuses")
  }

  object Exports {
    def start: String = Messages("export.start")
    def end: String   = Messages("export.end")
  }
}
