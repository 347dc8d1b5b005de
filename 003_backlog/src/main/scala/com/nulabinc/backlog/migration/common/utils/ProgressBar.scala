package com.nulabinc.backlog.migration.common.utils

object ProgressBar {

  private val Width = 30

  /**
   * A console line that shows how far `(done, total)` has come, redrawn in place on each call and
   * finished with a line break once done reaches total.
   */
  def progress(name: String, progressMessage: String, doneMessage: String): (Int, Int) => Unit =
    (done, total) => {
      val filled  = if (total <= 0) Width else Width * done / total
      val message = if (done >= total) doneMessage else progressMessage
      print(s"\r[${"#" * filled}${" " * (Width - filled)}] $done/$total $message $name")
      if (done >= total) println()
    }
}
