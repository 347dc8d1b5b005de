/*
 * Plain values for a project, its issue types and its categories. They are built from API answers
 * and written to or read from the export tree by the JSON protocol. Each id is optional.
 */
package com.nulabinc.backlog.migration.common.domain

case class BacklogProject(
    optId: Option[Long],
    name: String,
    key: String,
    isChartEnabled: Boolean,
    isSubtaskingEnabled: Boolean,
    textFormattingRule: String,
    projectLeaderCanEditProjectLeader: Boolean,
    isArchived: Boolean,
    useResolvedForChart: Boolean,
    useWikiTreeView: Boolean,
    useOriginalImageSizeAtWiki: Boolean,
    useWiki: Boolean,
    useFileSharing: Boolean,
    useSubversion: Boolean,
    useGit: Boolean,
    useDevAttributes: Boolean,
    useDocument: Boolean
)

case class BacklogIssueType(id: Option[Long], name: String, color: String, templateSummary: Boolean)

case class BacklogIssueCategory(id: Option[Long], name: String, displayOrder: Boolean)

case class BacklogIssueCategoriesWrapper(categories: Seq[BacklogIssueCategory])
