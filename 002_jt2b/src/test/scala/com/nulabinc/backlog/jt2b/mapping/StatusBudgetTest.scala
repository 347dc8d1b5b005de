/*
 * Checks StatusBudget.plan, which works out which list names need new Backlog statuses and whether
 * they fit among the custom statuses already used.
 */
package com.nulabinc.backlog.jt2b.mapping

import com.nulabinc.backlog.migration.common.domain.{BacklogDefaultStatus, BacklogStatusName}
import org.scalatest.funsuite.AnyFunSuite
import org.scalatest.matchers.should.Matchers

class StatusBudgetTest extends AnyFunSuite with Matchers {

  test("names are trimmed, blanks dropped, each counted once, existing ones free; 0 left fits, 1 over exceeds") {
    val dst   = Seq(BacklogDefaultStatus(4, BacklogStatusName(" 完了 "), 4000))
    val names = Seq(" A ", "A", "", "  ", "B", "完了", " 完了")
    // " A " and "A" count once, blanks drop out, and both spellings of the existing status match
    // the destination's trimmed name, leaving A and B. With 6 used, the 2 new ones leave 0; with 7
    // used, they leave -1.
    val fits  = StatusBudget.plan(names, dst, usedCustomStatuses = 6)
    fits.toCreate shouldBe Seq("A", "B")
    (fits.remaining, fits.excess, fits.exceedsLimit) shouldBe ((0, 0, false))
    val over = StatusBudget.plan(names, dst, usedCustomStatuses = 7)
    (over.remaining, over.excess, over.exceedsLimit) shouldBe ((-1, 1, true))
  }
}
