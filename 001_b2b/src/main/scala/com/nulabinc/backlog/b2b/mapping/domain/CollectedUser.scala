/*
 * Models each collected user as either an existing user with an email or a deleted user known only
 * by one string. It builds them from Backlog users or bare strings, and turns a validated mapping
 * back into a Backlog user that carries the mapped destination value.
 */
package com.nulabinc.backlog.b2b.mapping.domain

import com.nulabinc.backlog.migration.common.conf.BacklogConstantValue
import com.nulabinc.backlog.migration.common.domain.BacklogUser
import com.nulabinc.backlog.migration.common.domain.mappings.ValidatedUserMapping

sealed trait CollectedUser {
  val key: String
  val name: String

  def getEmail: String = {
    this match {
      case u: ExistingUser => u.email
      // A deleted user has no email, so an empty string is returned.
      case _: DeletedUser  => ""
    }
  }
}

case class ExistingUser(key: String, name: String, email: String) extends CollectedUser
case class DeletedUser(key: String, name: String)                 extends CollectedUser

object CollectedUser {

  def from(user: BacklogUser): CollectedUser = {
    val name = user.name
    val email = user.optMailAddress.getOrElse("")
    // Without a user id the name becomes the key, so a user named "alice" with no id gets the key
    // "alice".
    val key = user.optUserId.getOrElse(user.name)
    ExistingUser(key, name, email)
  }

  def from(value: String): CollectedUser = DeletedUser(value, value)

  def toBacklogUser(mapping: ValidatedUserMapping[CollectedUser]): BacklogUser = {
    val name: String = mapping.src.name
    val email: Option[String] = mapping.src match {
      // An existing user's email is kept even when it is empty.
      case m: ExistingUser => Some(m.email)
      case _: DeletedUser  => None
    }
    BacklogUser(
      None,
      Some(mapping.dst.value),
      None,
      name,
      email,
      BacklogConstantValue.USER_ROLE
    )
  }
}
