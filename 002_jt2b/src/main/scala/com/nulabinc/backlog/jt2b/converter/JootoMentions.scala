package com.nulabinc.backlog.jt2b.converter

import com.nulabinc.backlog.jt2b.jooto.domain.JootoMentionedUser

import scala.util.matching.Regex

/**
  * Replaces @mentions of known Jooto users with mention markup
  */
object JootoMentions {

  /**
   * Empty names are dropped, and for duplicate names toMap keeps the last user.
   */
  def resolve(text: String, users: Seq[JootoMentionedUser]): String = {
    val targets: Map[String, JootoMentionedUser] =
      users
        .filter(_.name.nonEmpty)
        .map { user => user.name -> user }
        .toMap

    pattern(targets.keys.toSeq) match {
      case None          => text
      case Some(pattern) =>
        pattern.replaceAllIn(
          text,
          { found =>
            val replacement: String =
              targets
                .get(found.group(1))
                .map { user =>
                  user.id
                    .map { id => RawJooto.mention(id, user.label) }
                    .getOrElse("@" + user.label)
                }
                .getOrElse(found.matched)

            // Unquoted, "$" or "\" in a name would be read as group references.
            Regex.quoteReplacement(replacement)
          }
        )
    }
  }

  private def pattern(logins: Seq[String]): Option[Regex] =
    if (logins.isEmpty) None
    else {
      // Longest names go first, so "@Ann Lee" is not cut short at "Ann". Quoting makes regex
      // characters in names match literally.
      val alternatives: String = logins.sortBy(-_.length).map(Regex.quote).mkString("|")
      // Ignoring letters, numbers, @ and - before @ and letters, numbers and - after the user name,
      // prevents replacing non-mentions (such as email addresses)
      Some(s"""(?<![\\w@-])@($alternatives)(?![\\w-])""".r)
    }

}
