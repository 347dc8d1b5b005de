/*
 * Resolves the mapping output directory and its users.json file against the working directory.
 */
package com.nulabinc.backlog.mapping.conf

import scalax.file.Path

object ProjectInfoPaths {

  def outputPath = Path(".") / "mapping"

  def usersJson = outputPath / "users.json"

}
