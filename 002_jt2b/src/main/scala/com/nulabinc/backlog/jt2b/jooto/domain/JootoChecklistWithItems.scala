/*
 * Pairs one checklist with the sequence of its items.
 */
package com.nulabinc.backlog.jt2b.jooto.domain

case class JootoChecklistWithItems(
  checklist: JootoChecklist,
  items: Seq[JootoChecklistItem]
)
