package com.nulabinc.backlog.b2b.mapping.services

import com.nulabinc.backlog.b2b.mapping.domain.CollectedUser
import com.nulabinc.backlog.migration.common.domain.BacklogUser
import com.nulabinc.backlog.migration.common.domain.mappings.ValidatedUserMapping

object MappingUserService {

  /**
   * The Backlog user that the mappings give for `user`, found by the same key the user was
   * collected under; a user no mapping covers is kept as it is.
   */
  def convert(mappings: Seq[ValidatedUserMapping[CollectedUser]], user: BacklogUser): BacklogUser = {
    val key = CollectedUser.from(user).key
    mappings.find(_.src.key == key).map(CollectedUser.toBacklogUser).getOrElse(user)
  }
}
