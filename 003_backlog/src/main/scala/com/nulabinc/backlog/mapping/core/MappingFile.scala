/*
 * Manages the users mapping JSON file. create writes source mappings whose dst is filled by
 * matching against the destination Backlog users. unmarshal, isParsed, isValid and errors re-read
 * that file and check it. Destination users are fetched once, at construction, through a service
 * injector, and reused for matching, the description text and validation.
 */
package com.nulabinc.backlog.mapping.core

import com.nulabinc.backlog.mapping.conf.ProjectInfoPaths
import com.nulabinc.backlog.mapping.domain._
import com.nulabinc.backlog.migration.conf.BacklogApiConfiguration
import com.nulabinc.backlog.migration.domain.BacklogUser
import com.nulabinc.backlog.migration.modules.ServiceInjector
import com.nulabinc.backlog.migration.service.UserService
import com.nulabinc.backlog.migration.utils.{IOUtil, Logging}
import com.osinka.i18n.Messages
import spray.json._

import scalax.file.Path

class MappingFile(apiConfig: BacklogApiConfiguration) extends Logging {

  import MappingJsonProtocol._

  val injector = ServiceInjector.createInjector(apiConfig)
  val userService = injector.getInstance(classOf[UserService])
  val dstUsers = userService.allUsers

  def itemName = Messages("common.users")

  def filePath: Path = ProjectInfoPaths.usersJson

  def isValid: Boolean = {
    (errors.length == 0)
  }

  /**
   * Each call re-reads and re-parses the file, and isValid calls this too.
   */
  def errors: Seq[String] = {
    val validator = new MappingValidator(dstUsers, itemName)
    validator.validate(unmarshal())
  }

  def isExists: Boolean = {
    filePath.isFile
  }

  def isParsed: Boolean = {
    unmarshal() match {
      case Some(_) => true
      case None => false
    }
  }

  def unmarshal(): Option[Seq[Mapping]] = {
    val json = filePath.lines().mkString
    try {
      val wrapper = JsonParser(json).convertTo[MappingsWrapper]
      Some(wrapper.mappings)
    } catch {
      // Any parse or conversion failure is logged and becomes None, which isParsed reports as
      // false.
      case ex: Throwable => {
        logger.error(ex.getMessage, ex)
        None
      }
    }
  }

  def create(srcItems: Seq[Mapping]): Unit = {
    // Each mapping's dst is replaced by its matched destination user id before sorting and
    // pretty-printing under the description.
    IOUtil.output(filePath, new MappingsWrapper(description, MappingSorter.sort(srcItems.map(convert))).toJson.prettyPrint)
  }

  def display(userId: String, dstUsers: Seq[BacklogUser]): String = {
    // Users without an id compare as the empty string. An unknown userId throws with a localized
    // message; a match renders as userId(name).
    dstUsers.find(dstUser => dstUser.optUserId.getOrElse("") == userId) match {
      case Some(dstUser) => s"${dstUser.optUserId.getOrElse("")}(${dstUser.name})"
      case None          => throw new RuntimeException(Messages("convert.user.failed", userId))
    }
  }

  private[this] def description = {
    Messages("cli.mapping.configurable", itemName, dstUsers.flatMap(_.optUserId).mkString(","))
  }

  // User id of the destination user matching the mapping's source, or "" when none matches
  private[this] def findMatchItem(mapping: Mapping): String = {
    // UserId compares the trimmed source against user ids, while Name compares the untrimmed
    // source against names.
    val id = mapping.getMappingType match {
      case MappingType.UserId => dstUsers.find(_.optUserId.getOrElse("") == mapping.src.trim).flatMap(_.optUserId)
      case MappingType.Name   => dstUsers.find(_.name == mapping.src).flatMap(_.optUserId)
    }
    id.getOrElse("")
  }

  private[this] def convert(mapping: Mapping): Mapping = {
    mapping.copy(dst = findMatchItem(mapping))
  }

}
