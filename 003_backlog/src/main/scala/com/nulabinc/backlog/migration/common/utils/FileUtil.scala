package com.nulabinc.backlog.migration.common.utils

object FileUtil {

  /** The name with every character a file system refuses in a name replaced by `_`. */
  def clean(name: String): String = {
    val cleaned = name.map(c => if (c < ' ' || "\\/:*?\"<>|".contains(c)) '_' else c).trim
    if (cleaned.isEmpty || cleaned == "." || cleaned == "..") "_" else cleaned
  }
}
