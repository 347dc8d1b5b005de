/*
 * Rewrites the exported Backlog issue and comment files so that their users, statuses, labels and
 * mentions follow the validated user and status mappings. The constructor turns the mapping rows
 * into lookup maps keyed by Jooto id and by list name, and it also exposes the chosen statuses and
 * users to callers. apply first rewrites the category file. It then visits each directory one
 * level below the date directories under the issue directory, rewrites issues and comments through
 * the convert overloads, deletes comments that only reset the status, and counts every outcome in
 * a Result.
 */
package com.nulabinc.backlog.jt2b.mapping.service

import better.files.File
import com.nulabinc.backlog.jt2b.converter.{JootoCategoryName, RawJooto}
import com.nulabinc.backlog.jt2b.mapping.domain.{JootoMappingStatus, JootoMappingUser}
import com.nulabinc.backlog.migration.common.conf.{BacklogConstantValue, BacklogPaths}
import com.nulabinc.backlog.migration.common.convert.BacklogUnmarshaller
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.domain.mappings.{ValidatedStatusMapping, ValidatedUserMapping}
import com.nulabinc.backlog.migration.common.formatters.BacklogJsonProtocol._
import com.nulabinc.backlog.migration.common.utils.{IOUtil, Logging}
import spray.json._

/**
  * Bring exported issues in line with what the mapping files say.
  */
class MappingApplier(
  backlogPaths: BacklogPaths,
  userMappings: Seq[ValidatedUserMapping[JootoMappingUser]],
  statusMappings: Seq[ValidatedStatusMapping[JootoMappingStatus]],
  initialStatus: BacklogStatusName,
  closedStatus: BacklogStatusName,
  destinationUserIdsByLogin: Map[String, Long] = Map.empty
) extends Logging {

  /**
   * Maps each Jooto user id to its destination login; if two rows share a Jooto id, toMap keeps
   * the later one.
   */
  private val userIdsByJootoId: Map[Long, String] = userMappings.map { userMapping =>
    (userMapping.src.id, userMapping.dst.value)
  }.toMap

  /**
   * Lets the user convert stay quiet about a user whose id is already one of the mapped
   * destinations.
   */
  private val destinationUserIds: Set[String] = userMappings.map(_.dst.value).toSet

  /**
   * Looked up first by issue status id; the name map below is the fallback.
   */
  private val statusesByListId: Map[Long, BacklogStatusName] = statusMappings.map { statusMapping =>
    (statusMapping.src.id, BacklogStatusName(statusMapping.dst.value))
  }.toMap

  /**
    * Last destination wins when two lists share a name, so keep the first mapping.
    */
  private val statusesByListName: Map[String, BacklogStatusName] = {
    // Groups the rows by source list name only to find names that appear more than once, so they
    // can be warned about.
    val duplicated = statusMappings.groupBy(_.src.name).filter(_._2.size > 1).keys
    if (duplicated.nonEmpty) {
      logger.warn(
        s"More than one Jooto list is named ${duplicated.mkString(", ")}. Their status changes " +
          "cannot be told apart and will all use the first mapping."
      )
    }

    // toMap keeps the last pair for each key, so reversing first makes the earliest row win: rows
    // A->Open then A->Done give A->Open.
    statusMappings.map { statusMapping =>
      (statusMapping.src.name, BacklogStatusName(statusMapping.dst.value))
    }.reverse.toMap
  }

  /**
    * The destination statuses selected in `mapping/statuses.csv`, in list order.
    */
  val statusNames: Seq[BacklogStatusName] = statusMappings.map(statusMapping => BacklogStatusName(statusMapping.dst.value))
    .distinct

  /**
    * The destination users selected in `mapping/users.csv`, as Backlog accounts to create.
    */
  val users: Seq[BacklogUser] = userMappings.map { userMapping =>
    // The email is wrapped and then filtered, so an empty email becomes None. distinctBy keeps the
    // first user for each destination, so two Jooto users mapped to one account yield one account.
    BacklogUser(
      optId = None,
      optUserId = Some(userMapping.dst.value),
      optPassword = None,
      name = userMapping.src.name,
      optMailAddress = Some(userMapping.src.email).filter(_.nonEmpty),
      roleType = BacklogConstantValue.USER_ROLE
    )
  }.distinctBy(_.optUserId)

  def apply(): MappingApplier.Result = {
    applyToCategories()
    // Only directories are taken at the second level, so stray files next to event directories are
    // never read.
    val eventPaths = IOUtil
      .directoryPaths(backlogPaths.issueDirectoryPath)
      .flatMap { dateDirectory => dateDirectory.list.filter(_.isDirectory) }

    // Each event adds one to exactly one of the three counters, so the counts add up to the number
    // of event directories.
    eventPaths.foldLeft(MappingApplier.Result.empty) { (result, path) =>
      applyTo(path) match {
        case MappingApplier.Rewritten => result.rewritten
        case MappingApplier.Dropped => result.dropped
        case MappingApplier.Skipped => result.skipped
      }
    }
  }

  /**
    * Renames Jooto's default labels to their names in the user's language, warning about
    * defaults whose name is not known, and rewrites the category file if anything changed.
    */
  private[mapping] def applyToCategories(): Unit = {
    val categories = BacklogUnmarshaller.issueCategories(backlogPaths)

    categories
      .map(_.name)
      .filter(JootoCategoryName.isUnknownDefault)
      .foreach { name =>
        logger.warn(
          s"The Jooto label ${name} looks like one of Jooto's default labels, but this version does " +
            "not know what it is called, so it is imported as it is. Rename it in Backlog afterwards."
        )
      }

    // Resolving can give two labels the same name, so distinctBy keeps the first category for each
    // resolved name.
    val resolved = categories
      .map { category => category.copy(name = JootoCategoryName.resolve(category.name)(userLang)) }
      .distinctBy(_.name)

    // The file is written only when resolving or de-duplicating changed something.
    if (resolved != categories) {
      IOUtil.output(backlogPaths.issueCategoriesJson, BacklogIssueCategoriesWrapper(resolved).toJson.prettyPrint)
    }
  }

  private def applyTo(path: File): MappingApplier.Outcome = {
    val json = backlogPaths.issueJson(path)

    BacklogUnmarshaller.issue(json) match {
      case Some(issue: BacklogIssue) =>
        write(json, convert(issue))
        MappingApplier.Rewritten
      // This guarded case must come before the general comment case, or no-op comments would be
      // rewritten instead of dropped.
      case Some(comment: BacklogComment) if isNoOpStatusChange(comment) =>
        // The event is counted as dropped even if the delete fails, because the exception is
        // swallowed.
        path.delete(swallowIOExceptions = true)
        MappingApplier.Dropped
      case Some(comment: BacklogComment) =>
        write(json, convert(comment))
        MappingApplier.Rewritten
      case _ =>
        logger.warn(s"Could not read an exported event, so it was left unmapped: ${json.path}")
        MappingApplier.Skipped
    }
  }

  /**
   * The status is chosen in this order: a closed Jooto status becomes closedStatus, then the list
   * id is looked up, then the trimmed list name, and otherwise the original name is kept. For
   * example, list id 7 with no id row but name "Doing " matching a name row takes that row's
   * status.
   */
  private[mapping] def convert(issue: BacklogIssue): BacklogIssue =
    issue.copy(
      description = RawJooto.resolveMentions(issue.description, mentionedUserIdOf),
      status = BacklogCustomStatus.create(
        if (RawJooto.isClosedStatus(issue.status.name)) closedStatus
        else statusesByListId.get(issue.status.id).orElse(statusesByListName.get(issue.status.name.trimmed)).getOrElse(issue.status.name)
      ),
      categoryNames = issue.categoryNames.map(JootoCategoryName.resolve(_)(userLang)).distinct,
      optAssignedUser = issue.optAssignedUser.map(convert),
      notifiedUsers = issue.notifiedUsers.map(convert),
      operation = issue.operation.copy(
        optCreatedUser = issue.operation.optCreatedUser.map(convert),
        optUpdatedUser = issue.operation.optUpdatedUser.map(convert)
      )
    )

  private[mapping] def convert(comment: BacklogComment): BacklogComment =
    comment.copy(
      optCreatedUser = comment.optCreatedUser.map(convert),
      optContent = comment.optContent.map(RawJooto.resolveMentions(_, mentionedUserIdOf)),
      changeLogs = comment.changeLogs.map {
        // Every status change is rewritten to start from the initial status, whatever the export
        // recorded.
        case changeLog if changeLog.field == BacklogConstantValue.ChangeLog.STATUS =>
          changeLog.copy(
            optOriginalValue = Some(initialStatus.trimmed),
            optNewValue = changeLog.optNewValue.map(statusNameOf)
          )
        // Assignee values are treated as Jooto ids and passed through userIdOf.
        case changeLog if changeLog.field == BacklogConstantValue.ChangeLog.ASSIGNER =>
          changeLog.copy(
            optOriginalValue = changeLog.optOriginalValue.map(userIdOf),
            optNewValue = changeLog.optNewValue.map(userIdOf)
          )
        case changeLog => changeLog
      }
    )

  private def convert(user: BacklogUser): BacklogUser =
    // The warning fires only when no mapping matched and the user carries an id that is not
    // already a destination.
    RawJooto.userIdOf(user).flatMap(userIdsByJootoId.get) match {
      case Some(destination) => user.copy(optUserId = Some(destination))
      case None =>
        user.optUserId.foreach { value =>
          if (!destinationUserIds.contains(value))
            logger.warn(
              s"No row in mapping/users.csv covers the Jooto user ${value} (${user.name}), so it " +
                "was left as it is."
            )
        }
        user
    }

  private def userIdOf(value: String): String =
    // " 42 " is trimmed and parsed to 42, then mapped; non-numeric or unmapped values come back
    // unchanged and untrimmed.
    value.trim.toLongOption.flatMap(userIdsByJootoId.get).getOrElse(value)

  /**
   * A mention resolves in two steps, Jooto id to login and then login to destination numeric id; a
   * miss at either step logs a warning and leaves the mention as a name.
   */
  private def mentionedUserIdOf(jootoId: Long): Option[Long] =
    userIdsByJootoId.get(jootoId) match {
      case None =>
        logger.warn(
          s"No row in mapping/users.csv covers the Jooto user ${jootoId}, so a mention in a " +
            "description was left as a plain name."
        )
        None
      case Some(login) =>
        val userId = destinationUserIdsByLogin.get(login)
        if (userId.isEmpty)
          logger.warn(
            s"The destination space has no user ${login}, so a mention of the Jooto user ${jootoId} " +
              "was left as a plain name."
          )
        userId
    }

  private def statusNameOf(value: String): String =
    // A closed Jooto status wins over any name row; the unmatched value is returned as given,
    // untrimmed.
    if (RawJooto.isClosedStatus(value)) closedStatus.trimmed
    else statusesByListName.get(value.trim).map(_.trimmed).getOrElse(value)

  /**
    * A comment without text whose every change only moves the issue to the initial status
    * changes nothing, so it can be dropped.
    */
  private[mapping] def isNoOpStatusChange(comment: BacklogComment): Boolean =
    // The nonEmpty check stops forall from being vacuously true, so a comment with no text and no
    // changes is kept.
    comment.optContent.forall(_.trim.isEmpty) &&
      comment.changeLogs.nonEmpty &&
      comment.changeLogs.forall { changeLog =>
        changeLog.field == BacklogConstantValue.ChangeLog.STATUS &&
          changeLog.optNewValue.map(statusNameOf).exists(_ == initialStatus.trimmed)
      }

  private def write(json: File, event: BacklogEvent): Unit =
    IOUtil.output(json, event.toJson.prettyPrint)
}

object MappingApplier {

  /**
   * What applyTo did with one event directory.
   */
  sealed trait Outcome
  case object Rewritten extends Outcome
  case object Dropped extends Outcome
  case object Skipped extends Outcome

  /**
   * Immutable counters; each method returns a copy with one count raised by one.
   */
  case class Result(rewrittenCount: Int, droppedCount: Int, skippedCount: Int) {
    def rewritten: Result = copy(rewrittenCount = rewrittenCount + 1)
    def dropped: Result = copy(droppedCount = droppedCount + 1)
    def skipped: Result = copy(skippedCount = skippedCount + 1)
  }

  object Result {
    /**
     * The fold in apply starts from all-zero counts.
     */
    val empty: Result = Result(rewrittenCount = 0, droppedCount = 0, skippedCount = 0)
  }
}
