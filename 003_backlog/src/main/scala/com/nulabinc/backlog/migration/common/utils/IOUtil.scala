package com.nulabinc.backlog.migration.common.utils

import better.files.File

object IOUtil {

  /** Writes the text to the file, creating its folders first. */
  def output(file: File, text: String): Unit = {
    file.parent.createDirectories()
    file.overwrite(text)
    ()
  }

  def createDirectory(directory: File): Unit = {
    directory.createDirectories()
    ()
  }

  /** The folders directly inside the directory, by name; none when it does not exist. */
  def directoryPaths(directory: File): Seq[File] =
    if (directory.isDirectory) directory.list.filter(_.isDirectory).toSeq.sortBy(_.name)
    else Seq.empty
}
