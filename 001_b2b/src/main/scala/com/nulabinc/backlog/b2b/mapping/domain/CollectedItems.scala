/*
 * Keeps the users gathered during collection in a mutable set and gives them back as a sequence
 * with one entry per key.
 */
package com.nulabinc.backlog.b2b.mapping.domain

import scala.collection.mutable

case class CollectedItems(users: mutable.Set[CollectedUser]) {
  def userMappings: Seq[CollectedUser] = users.toSeq.distinctBy(_.key)
}

object CollectedItems {
  val empty: CollectedItems = CollectedItems(mutable.Set.empty)
}
