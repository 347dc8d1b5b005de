/*
 * Accumulates the distinct user ids met during a run, plus a display name for some of them, for
 * building the user mapping. Every add overload returns its argument, so a call can wrap a value
 * inline while recording it.
 */
package com.nulabinc.backlog.jt2b.mapping.collector

import com.nulabinc.backlog.jt2b.jooto.domain.JootoCommentSender

import scala.collection.mutable

/**
 * Collect data used in user mapping
 */
class MappingCollector {

  private val ids: mutable.Set[Long]    = mutable.Set[Long]()
  private val namesById: mutable.Map[Long, String] = mutable.Map[Long, String]()

  def add(id: Long): Long = {
    this.ids.add(id)
    id
  }

  def add(id: Option[Long]): Option[Long] = {
    id.foreach(this.add)
    id
  }

  def addAll(values: Seq[Long]): Seq[Long] = {
    values.foreach(id => this.add(id))
    values
  }

  def addSender(sender: Option[JootoCommentSender]): Option[Long] = {
    sender.foreach { value =>
      this.add(value.id)
      if (value.label.nonEmpty) {
        // getOrElseUpdate keeps the first non-empty label for an id; later different labels for
        // that id are ignored.
        this.namesById.getOrElseUpdate(value.id, value.label)
      }
    }
    sender.map(_.id)
  }

  def add(id: Long, name: String): Long = {
    this.add(id)
    if (name.nonEmpty) {
      // Same first-name-wins rule as for senders, and an empty name never records a name.
      this.namesById.getOrElseUpdate(id, name)
    }
    id
  }

  /**
   * Returns an immutable copy, so later adds do not change a set already handed out.
   */
  def seenIds: Set[Long] = this.ids.toSet

  def nameOf(id: Long): Option[String] = this.namesById.get(id)

}
