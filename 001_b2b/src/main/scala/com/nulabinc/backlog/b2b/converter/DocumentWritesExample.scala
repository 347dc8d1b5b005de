/*
 * Runs a single pass in main. user builds the three sample users, and main builds two mappings and
 * a document whose users sit on three levels. DocumentWrites.write returns the rewritten copy.
 * describe flattens each tree into indented lines, so the two printouts line up row for row.
 */
package com.nulabinc.backlog.b2b.converter

import com.nulabinc.backlog.b2b.converter.writes.DocumentWrites
import com.nulabinc.backlog.b2b.mapping.domain.CollectedUser
import com.nulabinc.backlog.migration.common.conf.BacklogConstantValue
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.domain.mappings.{BacklogUserMappingItem, ValidatedUserMapping}

/**
 * Example: a document with a comment and a reply, written through user mappings that cover some
 * of its users. Prints every user of the document before and after.
 */
object DocumentWritesExample {

  def main(args: Array[String]): Unit = {
    val alice = user("alice.old", "Alice")
    val bob   = user("bob.old", "Bob")
    val carol = user("carol.old", "Carol")

    // Alice and Bob have a mapping; Carol has none and stays as she is.
    val mappings = Seq(alice -> "alice", bob -> "robert").map {
      // Each mapping's source is collected from the same BacklogUser object the document holds, so
      // it is keyed the way a lookup for that user is. The display value is the user's name and
      // the destination is the new login, e.g. bob.old goes to robert.
      case (source, login) =>
        ValidatedUserMapping(CollectedUser.from(source), source.name, BacklogUserMappingItem(login))
    }

    val reply    = BacklogDocumentCommentReply(Some("3"), "Done.", "Done.", Some(alice), None, None)
    val comment  = BacklogDocumentComment(Some("2"), 1, "Please review.", "Please review.", "comment", Some(carol), None, None, Seq(reply))
    val document = BacklogDocument(Some("1"), "Release notes", "What changed.", Some(alice), Some(bob), Seq(comment))

    val written = DocumentWrites.write(document, mappings)
    println("Before:")
    describe(document).foreach(println)
    println("After:")
    describe(written).foreach(println)
  }

  private def user(login: String, name: String): BacklogUser =
    BacklogUser(None, Some(login), None, name, Some(s"$login@example.com"), BacklogConstantValue.USER_ROLE)

  private def describe(document: BacklogDocument): Seq[String] = {
    // Shows the name with the login in brackets, an empty bracket when there is no login, and a
    // dash for a missing user, e.g. Some(bob) before writing gives "Bob (bob.old)".
    def show(user: Option[BacklogUser]) = user.map(u => s"${u.name} (${u.optUserId.getOrElse("")})").getOrElse("-")
    Seq(s"  document '${document.title}': created by ${show(document.optCreatedUser)}, updated by ${show(document.optUpdatedUser)}") ++
      document.comments.flatMap { comment =>
        s"  comment '${comment.content}': by ${show(comment.optCreatedUser)}" +:
          comment.replies.map(reply => s"    reply '${reply.content}': by ${show(reply.optCreatedUser)}")
      }
  }
}
