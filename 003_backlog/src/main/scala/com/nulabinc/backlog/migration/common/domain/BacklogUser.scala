package com.nulabinc.backlog.migration.common.domain

/**
 * A Backlog user: `optId` is the numeric id, `optUserId` the login.
 */
case class BacklogUser(
    optId: Option[Long],
    optUserId: Option[String],
    optPassword: Option[String],
    name: String,
    optMailAddress: Option[String],
    roleType: Int
)

case class BacklogProjectUsersWrapper(users: Seq[BacklogUser])

case class BacklogSpace(spaceKey: String, name: String)
