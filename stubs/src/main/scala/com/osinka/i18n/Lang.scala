/*
 * Stand-in for com.osinka.i18n.Lang, which no registry serves: only what this project calls.
 */
package com.osinka.i18n

import java.util.Locale

/** The language that messages are looked up in. */
case class Lang(locale: Locale)

object Lang {
  def apply(language: String): Lang = Lang(Locale.forLanguageTag(language))
}
