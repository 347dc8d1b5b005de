package com.nulabinc.backlog.migration.common.dsl

import com.nulabinc.backlog.migration.common.domain.exports.ExistingExportedBacklogStatus

/** The statuses that the export keeps for the importer. */
trait StoreDSL[F[_]] {
  def allSrcStatuses: F[Seq[ExistingExportedBacklogStatus]]
}
