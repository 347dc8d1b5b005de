/*
 * Exercises the collected-user side of mappings in one run. Four users go into CollectedItems,
 * userMappings keeps one row per key in insertion order, toBacklogUser builds the destination user
 * from a mapping, and MappingString joins names into rows.
 */
package com.nulabinc.backlog.b2b.mapping.domain

import com.nulabinc.backlog.migration.common.domain.BacklogUser
import com.nulabinc.backlog.migration.common.domain.mappings.{BacklogUserMappingItem, ValidatedUserMapping}
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers

import scala.collection.mutable

class CollectedUserTest extends AnyFunSuite with Matchers {

  test("collected users become one mapping row a key, and Backlog users of the mapped login") {
    val withLogin    = CollectedUser.from(BacklogUser(None, Some("ann"), None, "Ann", Some("ann@example.com"), 2))
    val sameKey      = CollectedUser.from(BacklogUser(None, Some("ann"), None, "Ann B.", None, 2))
    val byName       = CollectedUser.from(BacklogUser(None, None, None, "Ben", None, 2))
    val deleted      = CollectedUser.from("gone")
    val items        = CollectedItems(mutable.LinkedHashSet(withLogin, sameKey, byName, deleted))

    // withLogin and sameKey share the key ann, so only the first one stays. The user without a
    // login is keyed by its name Ben, and the deleted one by gone.
    items.userMappings.map(_.key) shouldBe Seq("ann", "Ben", "gone")
    deleted.getEmail shouldBe ""

    val mapped = CollectedUser.toBacklogUser(ValidatedUserMapping(withLogin, "Ann", BacklogUserMappingItem("ann.new")))
    (mapped.optUserId, mapped.name, mapped.optMailAddress) shouldBe ((Some("ann.new"), "Ann", Some("ann@example.com")))
    // A user collected from a bare name has an empty email, and the user built from it gets None,
    // not Some of an empty address.
    CollectedUser.toBacklogUser(ValidatedUserMapping(deleted, "gone", BacklogUserMappingItem("x"))).optMailAddress shouldBe None

    val rows = MappingString(items.userMappings.map(_.name))
    rows.formatted shouldBe "Ann\nBen\ngone"
    MappingString(Seq.empty).isEmpty shouldBe true
  }
}
