/*
 * Checks that DocumentWrites.write sends the users of all three levels through the mappings. The
 * document creator ann and the reply author ben get new logins, while the comment author cid,
 * which no mapping covers, and the absent updater come back unchanged.
 */
package com.nulabinc.backlog.b2b.converter.writes

import com.nulabinc.backlog.b2b.mapping.domain.CollectedUser
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.domain.mappings.{BacklogUserMappingItem, ValidatedUserMapping}
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers

class DocumentWritesTest extends AnyFunSuite with Matchers {

  /**
   * Users differ only in login, and the name is the capitalized login, e.g. ann gives Ann.
   */
  private def user(login: String) = BacklogUser(None, Some(login), None, login.capitalize, None, 2)

  test("every user of a document, its comments and their replies goes through the mappings") {
    val mappings = Seq("ann" -> "ann.new", "ben" -> "ben.new").map {
      case (src, dst) => ValidatedUserMapping(CollectedUser.from(user(src)), src, BacklogUserMappingItem(dst))
    }
    val reply    = BacklogDocumentCommentReply(None, "r", "r", Some(user("ben")), None, None)
    val comment  = BacklogDocumentComment(None, 1, "c", "c", "comment", Some(user("cid")), None, None, Seq(reply))
    val document = BacklogDocument(None, "t", "x", Some(user("ann")), None, Seq(comment))

    val written = DocumentWrites.write(document, mappings)

    written.optCreatedUser.flatMap(_.optUserId) shouldBe Some("ann.new")
    written.optUpdatedUser shouldBe None
    // The unmapped user is compared whole, so it must come back equal in every field, not merely
    // keep its login.
    written.comments.head.optCreatedUser shouldBe Some(user("cid"))
    written.comments.head.replies.head.optCreatedUser.flatMap(_.optUserId) shouldBe Some("ben.new")
  }
}
