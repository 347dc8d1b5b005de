package com.nulabinc.backlog.migration.common.domain.exports

import com.nulabinc.backlog.migration.common.domain.BacklogCustomStatus

/** A status the export keeps in the store, for the importer to create where it is missing. */
case class ExistingExportedBacklogStatus(status: BacklogCustomStatus)
