/*
 * Rewrites the user references in a Backlog document through MappingUserService.convert and the
 * given user mappings, walking down from the document to its comments and then to their replies.
 * Only the creator and updater fields change; copy keeps every other field as it was.
 */
package com.nulabinc.backlog.b2b.converter.writes

import com.nulabinc.backlog.b2b.mapping.domain.CollectedUser
import com.nulabinc.backlog.b2b.mapping.services.MappingUserService
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.domain.mappings.ValidatedUserMapping

private[converter] object DocumentWrites {

  def write(
    document:     BacklogDocument,
    userMappings: Seq[ValidatedUserMapping[CollectedUser]]
  ): BacklogDocument = {

    // Users that are absent stay None, because Option.map never calls convert for them.
    document.copy(
      optCreatedUser = document.optCreatedUser.map(MappingUserService.convert(userMappings, _)),
      optUpdatedUser = document.optUpdatedUser.map(MappingUserService.convert(userMappings, _)),
      comments = document.comments.map(writeComment(_, userMappings))
    )
  }

  private[this] def writeComment(
    comment:      BacklogDocumentComment,
    userMappings: Seq[ValidatedUserMapping[CollectedUser]]
  ): BacklogDocumentComment = {

    // Comments carry only a creator here, so that field and the nested replies are the only ones
    // rewritten.
    comment.copy(
      optCreatedUser = comment.optCreatedUser.map(MappingUserService.convert(userMappings, _)),
      replies = comment.replies.map(writeReply(_, userMappings))
    )
  }

  private[this] def writeReply(
    reply:        BacklogDocumentCommentReply,
    userMappings: Seq[ValidatedUserMapping[CollectedUser]]
  ): BacklogDocumentCommentReply = {

    reply.copy(
      optCreatedUser = reply.optCreatedUser.map(MappingUserService.convert(userMappings, _))
    )
  }
}
