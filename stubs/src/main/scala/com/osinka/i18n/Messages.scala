/*
 * Stand-in for com.osinka.i18n.Messages, which no registry serves: only what this project calls.
 * Messages come from the classpath resources `messages_<language>.txt`, or `messages.txt` when they
 * lack the key, as `key=value` lines (every such resource on the classpath counts); `{0}`, `{1}`,
 * ... in a value take the arguments in order.
 */
package com.osinka.i18n

import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._
import scala.io.Source

object Messages {

  private val Placeholder = """\{(\d+)\}""".r

  private val bundles = TrieMap.empty[String, Map[String, String]]

  /** The message for `key` in `lang`, or the key itself when no bundle has it. */
  def apply(key: String, args: Any*)(implicit lang: Lang): String = {
    val template = bundle(lang.locale.getLanguage).get(key).orElse(bundle("").get(key)).getOrElse(key)
    Placeholder.replaceAllIn(
      template,
      found => {
        val index = found.group(1).toInt
        java.util.regex.Matcher.quoteReplacement(if (index < args.size) String.valueOf(args(index)) else found.matched)
      }
    )
  }

  private def bundle(language: String): Map[String, String] =
    bundles.getOrElseUpdate(language, load(if (language.isEmpty) "messages.txt" else s"messages_$language.txt"))

  private def load(resource: String): Map[String, String] =
    getClass.getClassLoader.getResources(resource).asScala.foldLeft(Map.empty[String, String]) { (all, url) =>
      val source = Source.fromURL(url, UTF_8.name)
      try {
        source.getLines()
          .filterNot(line => line.trim.isEmpty || line.trim.startsWith("#"))
          .flatMap { line =>
            // Spaces after "=" are left out; those at the end of the line are kept.
            line.split("=", 2) match {
              case Array(key, value) => Some(key.trim -> value.dropWhile(_ == ' ').replace("\\n", "\n"))
              case _                 => None
            }
          }
          .foldLeft(all)(_ + _)
      } finally source.close()
    }
}
