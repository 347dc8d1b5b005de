package com.nulabinc.backlog.migration.importer.service

import better.files.File
import com.nulabinc.backlog.migration.common.conf.{BacklogConstantValue, BacklogPaths}
import com.nulabinc.backlog.migration.common.convert.BacklogUnmarshaller
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.domain.exports.ExistingExportedBacklogStatus
import com.nulabinc.backlog.migration.common.service.BacklogRestClient.Fields
import com.nulabinc.backlog.migration.common.service.{BacklogApiError, BacklogRestClient, ProjectService, UserService}
import com.nulabinc.backlog.migration.common.utils.{IOUtil, Logging, ProgressBar}
import com.osinka.i18n.Messages

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/** How many issues and comments went in, and how many events could not. */
case class ImportSummary(issues: Int, comments: Int, failed: Int)

/**
 * Creates the project when it is missing, adds its users, the issue types, categories and
 * statuses it lacks, then every issue in time order, then every comment and status change in
 * time order: each issue exists before anything refers to it.
 */
class ProjectImporter(
    client: BacklogRestClient,
    paths: BacklogPaths,
    projectService: ProjectService,
    userService: UserService,
    projectKey: String,
    retryCount: Int
) extends Logging {

  private val RetryWaitMillis = 1000L

  def execute(srcStatuses: Seq[ExistingExportedBacklogStatus]): ImportSummary = {
    val projectId  = ensureProject()
    val memberIds  = addProjectUsers()
    val issueTypes = ensure("issueTypes", BacklogUnmarshaller.issueTypes(paths).map(t => t.name -> Seq("color" -> t.color)))
    val categories = ensure("categories", BacklogUnmarshaller.issueCategories(paths).map(_.name -> Seq.empty))
    val statuses   = ensure("statuses", srcStatuses.map(s => s.status.name.trimmed -> Seq("color" -> s.status.colorCodeHex)))
    val priorities = byName(call(client.get("/priorities")).array)
    // A priority the space does not know by name becomes the middle one, as Backlog's "Normal" is.
    val middlePriority = priorities.values.toSeq.sorted.apply(priorities.size / 2)

    val (issues, comments) = events()
    val issueIds           = mutable.Map.empty[Long, Long]

    /** Imports each event, logging those that fail; gives how many went in. */
    def each[A](values: Seq[(File, A)], name: String)(create: (File, A) => Unit): Int = {
      val progress = ProgressBar.progress(name, Messages("message.importing"), Messages("message.imported"))
      values.zipWithIndex.count {
        case ((dir, event), index) =>
          val result = Try(create(dir, event))
          result.failed.foreach { error =>
            logger.error(s"Could not import ${paths.issueJson(dir).pathAsString}: ${error.getMessage}", error)
          }
          progress(index + 1, values.size)
          result.isSuccess
      }
    }

    val importedIssues = each(issues, Messages("common.issues")) { (dir, issue) =>
      val form = Seq(
        "projectId"   -> projectId.toString,
        "summary"     -> issue.summary.value,
        "issueTypeId" -> lookup(issueTypes, issue.issueType.getOrElse(""), "issue type").toString,
        "priorityId"  -> priorities.getOrElse(issue.priorityName, middlePriority).toString,
        "description" -> issue.description
      ) ++
        issue.startDate.map("startDate" -> _) ++
        issue.dueDate.map("dueDate" -> _) ++
        issue.estimatedHours.map("estimatedHours" -> _.toString) ++
        issue.actualHours.map("actualHours" -> _.toString) ++
        issue.categoryNames.flatMap(categories.get).map("categoryId[]" -> _.toString) ++
        issue.optAssignedUser.flatMap(_.optUserId).flatMap(memberIds.get).map("assigneeId" -> _.toString) ++
        issue.parentIssueId.flatMap(issueIds.get).map("parentIssueId" -> _.toString) ++
        upload(dir, issue.attachments.map(_.name))
      issueIds(issue.id) = call(client.post("/issues", form)).long("id")
    }

    val importedComments = each(comments, Messages("common.comments")) { (dir, comment) =>
      val issueId = comment.issueId.flatMap(issueIds.get).getOrElse {
        throw new IllegalStateException(s"Its issue ${comment.issueId.getOrElse("")} was not imported.")
      }
      val status = comment.changeLogs
        .find(_.field == BacklogConstantValue.ChangeLog.STATUS)
        .flatMap(_.optNewValue)
        .map(name => lookup(statuses, name.trim, "status"))
      val files = comment.changeLogs
        .filter(_.field == BacklogConstantValue.ChangeLog.ATTACHMENT)
        .flatMap(_.optAttachmentInfo.map(_.name))
      val content     = comment.optContent.getOrElse("")
      val attachments = upload(dir, files)
      status match {
        case Some(statusId) =>
          call(client.patch(s"/issues/$issueId", Seq("statusId" -> statusId.toString, "comment" -> content) ++ attachments))
        case None if content.nonEmpty || attachments.nonEmpty =>
          call(client.post(s"/issues/$issueId/comments", ("content" -> content) +: attachments))
        case None => ()
      }
    }

    ImportSummary(importedIssues, importedComments, issues.size + comments.size - importedIssues - importedComments)
  }

  /** What an import would bring in, with nothing created. */
  def count(): ImportSummary = {
    val (issues, comments) = events()
    ImportSummary(issues.size, comments.size, 0)
  }

  /** The project's id, creating the project from the export when it does not exist yet. */
  private def ensureProject(): Long =
    projectService.optProject(projectKey).flatMap(_.optId).getOrElse {
      val project = BacklogUnmarshaller.project(paths).getOrElse {
        throw new IllegalStateException(s"The export has no project: ${paths.projectJson.pathAsString}")
      }
      val form = Seq(
        "name"                              -> project.name,
        "key"                               -> projectKey,
        "chartEnabled"                      -> project.isChartEnabled.toString,
        "subtaskingEnabled"                 -> project.isSubtaskingEnabled.toString,
        "projectLeaderCanEditProjectLeader" -> project.projectLeaderCanEditProjectLeader.toString,
        "textFormattingRule"                -> project.textFormattingRule
      )
      call(client.post("/projects", form)).long("id")
    }

  /** Adds the exported project users who are not members yet; gives every member's id by login. */
  private def addProjectUsers(): Map[String, Long] = {
    val spaceUsers = userService.allUsers.flatMap(user => user.optUserId.zip(user.optId)).toMap
    val members    = call(client.get(s"/projects/$projectKey/users")).array.map(json => json.str("userId") -> json.long("id")).toMap
    val added = BacklogUnmarshaller.projectUsers(paths).flatMap(_.optUserId).distinct.filterNot(members.contains).flatMap {
      login =>
        spaceUsers.get(login) match {
          case Some(id) =>
            call(client.post(s"/projects/$projectKey/users", Seq("userId" -> id.toString)))
            Some(login -> id)
          case None =>
            logger.warn(s"The space has no user $login, so it was not added to the project.")
            None
        }
    }
    members ++ added
  }

  /** The ids by name of the project's `resource`, after creating the named ones it lacks. */
  private def ensure(resource: String, wanted: Seq[(String, Seq[(String, String)])]): Map[String, Long] = {
    val existing = byName(call(client.get(s"/projects/$projectKey/$resource")).array)
    val created = wanted.distinctBy(_._1).filterNot(entry => existing.contains(entry._1)).map {
      case (name, form) =>
        name -> call(client.post(s"/projects/$projectKey/$resource", ("name" -> name) +: form)).long("id")
    }
    existing ++ created
  }

  private def byName(values: Seq[spray.json.JsValue]): Map[String, Long] =
    values.map(json => json.str("name") -> json.long("id")).toMap

  private def lookup(ids: Map[String, Long], name: String, kind: String): Long =
    ids.getOrElse(name, throw new IllegalStateException(s"The project has no $kind named '$name'."))

  /** Uploads the event's attachments by name, as the form values that attach them. */
  private def upload(eventDir: File, names: Seq[String]): Seq[(String, String)] = {
    val directory = paths.issueAttachmentDirectoryPath(eventDir)
    names.map(name => paths.issueAttachmentPath(directory, name)).filter(_.isRegularFile).map { file =>
      "attachmentId[]" -> call(client.upload(file.path)).long("id").toString
    }
  }

  /** The exported issues and comments, each in time order, with the folder each came from. */
  private def events(): (Seq[(File, BacklogIssue)], Seq[(File, BacklogComment)]) = {
    val all = IOUtil.directoryPaths(paths.issueDirectoryPath).flatMap(IOUtil.directoryPaths).flatMap { dir =>
      BacklogUnmarshaller.issue(paths.issueJson(dir)).map(dir -> _)
    }
    (all.collect { case (dir, issue: BacklogIssue) => dir -> issue }, all.collect { case (dir, comment: BacklogComment) => dir -> comment })
  }

  /** Calls the API, again up to `retryCount` times on a failure that is not the request's fault. */
  private def call[A](request: => A): A = {
    @annotation.tailrec
    def attempt(remaining: Int): A =
      Try(request) match {
        case Success(value)                                                   => value
        case Failure(error: BacklogApiError) if error.statusCode / 100 == 4   => throw error
        case Failure(error) if remaining > 0 =>
          logger.warn(s"A Backlog API call failed (${error.getMessage}). Retrying.")
          Thread.sleep(RetryWaitMillis)
          attempt(remaining - 1)
        case Failure(error) => throw error
      }
    attempt(retryCount)
  }
}
