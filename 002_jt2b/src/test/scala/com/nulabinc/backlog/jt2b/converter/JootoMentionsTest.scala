/*
 * Checks that JootoMentions.resolve rewrites only whole mentioned names into @{jooto:id|display}.
 * A longer name wins over its prefix, and an @ inside a mail address, after a hyphen or followed
 * by more letters is left alone. Characters such as $ and . match literally, and a user without an
 * id becomes a plain @ plus the display name.
 */
package com.nulabinc.backlog.jt2b.converter

import com.nulabinc.backlog.jt2b.jooto.domain.JootoMentionedUser
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers

class JootoMentionsTest extends AnyFunSuite with Matchers {

  test("longest name first, mail addresses untouched, regex characters literal, a mention without id stays a name") {
    val users = Seq(JootoMentionedUser(Some(1), "Ann", None), JootoMentionedUser(Some(2), "Ann Lee", Some("Ann L.")),
      JootoMentionedUser(Some(3), "$1.x", None), JootoMentionedUser(None, "guest", Some("Guest")))
    JootoMentions.resolve("@Ann Lee, @Ann: ann@Ann.org x-@Ann @Annex @$1.x @guest", users) shouldBe
      "@{jooto:2|Ann L.}, @{jooto:1|Ann}: ann@Ann.org x-@Ann @Annex @{jooto:3|$1.x} @Guest"
  }
}
