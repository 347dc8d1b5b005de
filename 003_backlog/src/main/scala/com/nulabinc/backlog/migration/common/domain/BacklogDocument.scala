package com.nulabinc.backlog.migration.common.domain

/**
 * A document, with its comments and, under them, their replies.
 */
case class BacklogDocument(
    optId: Option[String],
    title: String,
    content: String,
    optCreatedUser: Option[BacklogUser],
    optUpdatedUser: Option[BacklogUser],
    comments: Seq[BacklogDocumentComment]
)
