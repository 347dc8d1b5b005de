/*
 * Converts Jooto data into Backlog domain values: users, custom statuses, and a reserved
 * closed-status name and archived-category name. mention writes an intermediate @{jooto:id|name}
 * token, and resolveMentions later rewrites each such token once a Jooto id can be mapped to a
 * Backlog user id.
 */
package com.nulabinc.backlog.jt2b.converter

import com.nulabinc.backlog.migration.common.conf.BacklogConstantValue
import com.nulabinc.backlog.migration.common.domain.{BacklogCustomStatus, BacklogStatus, BacklogStatusName, BacklogUser}

import scala.util.matching.Regex

/**
  * Functions for interpreting jooto values
  */
object RawJooto {

  def user(id: Long, name: String, email: String): BacklogUser =
    BacklogUser(
      None,
      Some(id.toString),
      None,
      name,
      Some(email).filter(_.nonEmpty),
      BacklogConstantValue.USER_ROLE
    )

  def mention(id: Long, name: String): String = {
    // Braces and pipes are dropped so the name cannot end the token early, since MentionPattern
    // stops at the first "}"; for example "a|b}" becomes "ab".
    val normalizedName: String = name.filterNot("{}|".contains(_))
    s"@{jooto:$id|$normalizedName}"
  }

  private val MentionPattern: Regex = """@\{jooto:(\d+)\|([^}]*)\}""".r

  def resolveMentions(text: String, backlogUserIdOf: Long => Option[Long]): String =
    MentionPattern.replaceAllIn(
      text,
      { found =>
        val replacement: String =
          backlogUserIdOf(found.group(1).toLong) match {
            case Some(userId) => s"<@U$userId>"
            // An unmapped id leaves only the plain name, with no "@".
            case None         => found.group(2)
          }

        // Keeps any "$" or "\" in a name literal.
        Regex.quoteReplacement(replacement)
      }
    )

  def userIdOf(user: BacklogUser): Option[Long] =
    // A blank or non-numeric id gives None.
    user.optUserId.flatMap(_.trim.toLongOption)

  def status(listId: Long, listName: String): BacklogStatus =
    BacklogCustomStatus(
      listId,
      BacklogStatusName(listName),
      3999,
      JootoConverter.statusColor(0)
    )

  val ClosedStatusName: BacklogStatusName = BacklogStatusName("__jooto_closed__")

  val closedStatus: BacklogStatus = BacklogCustomStatus.create(ClosedStatusName)

  val ArchivedCategoryName: String = "__jooto_archived__"

  def isClosedStatus(name: BacklogStatusName): Boolean =
    isClosedStatus(name.trimmed)

  def isClosedStatus(value: String): Boolean =
    value.trim == ClosedStatusName.trimmed

}
