package com.nulabinc.backlog.jt2b.mapping.domain

import com.nulabinc.backlog.jt2b.jooto.domain.JootoList

/** A Jooto list as the status mapping file shows it. */
case class JootoMappingStatus(id: Long, name: String) {
  def displayValue: String = name
}

object JootoMappingStatus {
  def from(list: JootoList): JootoMappingStatus = JootoMappingStatus(list.id, list.name)
}
