package com.nulabinc.backlog.jt2b.exporter.core

import com.nulabinc.backlog.jt2b.mapping.domain._

/** What an export produced that the rest of the program needs: the users to be
  * mapped for the import, and the statuses made from the jooto lists. */
case class ExportResult(
  users: Seq[JootoMappingUser],
  statuses: Seq[JootoMappingStatus]
)
