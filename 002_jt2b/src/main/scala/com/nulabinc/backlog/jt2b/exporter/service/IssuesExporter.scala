package com.nulabinc.backlog.jt2b.exporter.service

import java.util.Date

import better.files.File
import com.nulabinc.backlog.jt2b.converter.JootoConverter
import com.nulabinc.backlog.jt2b.exporter.conf.ExportConfig
import com.nulabinc.backlog.jt2b.jooto.client._
import com.nulabinc.backlog.jt2b.jooto.domain._
import com.nulabinc.backlog.migration.common.conf.BacklogPaths
import com.nulabinc.backlog.migration.common.domain.BacklogIssue
import com.nulabinc.backlog.migration.common.dsl.ConsoleDSL
import com.nulabinc.backlog.migration.common.formatters.BacklogJsonProtocol._
import com.nulabinc.backlog.migration.common.utils.{IOUtil, Logging, ProgressBar}
import com.osinka.i18n.Messages
import monix.eval.Task
import monix.execution.Scheduler
import spray.json._

import scala.util.Try

/**
  * Writes one board's tasks, together with their comments, checklists, child
  * issues and attachments, into the Backlog export directory tree.
  *
  * Every written object takes its timestamp from a [[ReplayClock]], so the
  * objects get strictly increasing timestamps in the order they are written.
  */
class IssuesExporter(config: ExportConfig,
                     api: JootoApiClient,
                     converter: JootoConverter,
                     backlogPaths: BacklogPaths)
    extends Logging {

  /**
    * One attachment URL source for the whole run, shared by the issue and
    * comment downloads.
    */
  private val attachmentUrls = new AttachmentUrls(() => api.attachments())

  /**
    * Downloads run in the background and are awaited before `export`
    * completes.
    */
  private var downloads = new Downloads(config.downloadParallelism)

  def export(tasks: Seq[JootoTask])(implicit consoleDSL: ConsoleDSL[Task],
                                    s: Scheduler): Task[Either[JootoApiError, Unit]] =
    Task {
      // A new pool per export call, since finishDownloads shuts the previous call's pool down.
      downloads = new Downloads(config.downloadParallelism)
      val attachmentsByTask = loadAttachments()
      // Computed once from the whole task list, so it does not depend on which tasks later fail.
      val childIssueIdBase  = JootoConverter.childIssueIdBase(tasks)
      // A new clock per export call, so every call's timeline restarts at ReplayStart.
      val clock             = new ReplayClock(IssuesExporter.ReplayStart)
      // Running total of child issues written so far, used as the offset for the next task's child
      // ids.
      var childIssueCount   = 0

      val console = ProgressBar.progress(
        Messages("common.issues"),
        Messages("message.exporting"),
        Messages("message.exported")
      )

      /**
        * Ticks the console once per task however that task fared, so the bar
        * always reaches its total.
        *
        * Stops early once the monthly API quota is exhausted, since every
        * further request would be refused.
        */
      def loop(remaining: List[(JootoTask, Int)]): Either[JootoApiError, Unit] = remaining match {
        case Nil =>
          Right(())
        // Checked before every task, the first included, so a quota already spent exports nothing.
        case (_, _) :: _ if api.rateLimitSnapshot.monthlyExhausted =>
          // Failed tasks count as done here. With 10 tasks and 3 remaining, this is 7.
          val done = tasks.size - remaining.size
          logger.error(
            s"The organization's monthly Jooto API quota ran out after " +
              s"$done of ${tasks.size} tasks. Stopping rather than exporting " +
              s"the rest incomplete."
          )
          Left(JootoMonthlyLimitError.from(api.rateLimitSnapshot))
        case (task, index) :: rest =>
          try {
            // Only a task that finishes adds its children to the count.
            childIssueCount += exportTask(
              detailOf(task, attachmentsByTask.getOrElse(task.id, Seq.empty)),
              clock,
              childIssueIdBase,
              childIssueCount
            )
          } catch {
            case e: Throwable =>
              // One failing task is logged and skipped rather than stopping the export.
              logger.error(s"Could not export Jooto task ${task.id}: ${e.getMessage}", e)
          }
          console(index + 1, tasks.size)
          loop(rest)
      }

      loop(tasks.zipWithIndex.toList)
    }.flatMap { result =>
      // Runs whether the loop ended Right or Left, so downloads submitted before a quota stop are
      // still awaited.
      finishDownloads().map(_ => result)
    }

  /**
    * Waits for every attachment download to finish, telling the user first
    * when some are still pending.
    */
  private def finishDownloads()(implicit consoleDSL: ConsoleDSL[Task]): Task[Unit] = {
    // Read once before waiting, only to decide whether to tell the user.
    val outstanding = downloads.outstanding
    (if (outstanding > 0)
       consoleDSL.println(Messages("jooto.export.attachments_pending", outstanding))
     else Task.unit)
      .map(_ => downloads.awaitAll())
  }

  /**
    * The whole board's attachments, grouped by task. A failure here costs
    * nothing but the files themselves: every issue and comment is still
    * exported.
    */
  private def loadAttachments(): Map[Long, Seq[JootoAttachment]] =
    // Excluding attachments also skips the board-wide attachment request.
    if (config.exclude.attachment) {
      Map.empty
    } else {
      attachmentUrls.load() match {
        case Right(byTask) =>
          byTask
        case Left(error) =>
          logger.warn(s"Could not read the board's attachments: ${error.message}")
          Map.empty
      }
    }

  /**
    * Everything needed to render one task.
    *
    * A failed comment read is not fatal: the task is exported without its
    * comments.
    */
  private def detailOf(task: JootoTask, attachments: Seq[JootoAttachment]): JootoTaskDetail = {
    val comments =
      if (config.exclude.comment) {
        Seq.empty
      } else {
        api.comments(task.id) match {
          case Right(values) =>
            // With attachments excluded, the comments' attachments are dropped too.
            if (config.exclude.attachment) values.map(_.copy(attachments = Seq.empty))
            else values
          case Left(error)   =>
            logger.warn(s"Could not read the comments of task ${task.id}: ${error.message}")
            Seq.empty
        }
      }
    val checklists =
      // A checklist failure is not caught here. It fails the whole task, which the loop logs and
      // skips.
      if (config.exclude.checklist) Seq.empty
      else api.checklistsWithItems(task.id)

    JootoTaskDetail(
      task = task,
      comments = comments,
      checklists = checklists,
      attachments = attachments
    )
  }

  /**
    * @return the number of child issues written, so that the ids allotted to the
    *         next task continue on rather than restarting
    */
  private def exportTask(detail: JootoTaskDetail,
                         clock: ReplayClock,
                         childIssueIdBase: Long,
                         childIssueCount: Int): Int = {
    val issue = converter.toBacklogIssue(detail)

    exportIssue(detail, issue, clock)
    exportComments(detail, clock)
    exportStatusChange(detail, clock)
    // This order fixes the timestamps. For a task with two comments and one child, starting at
    // tick n: issue n, comments n+1 and n+2, status comment n+3, child issue and its status
    // comment both n+4. The next task starts at n+5.
    exportChildIssues(detail, clock, childIssueIdBase, childIssueCount)
  }

  /**
    * Writes each child as an issue of its own, followed by its status comment
    * at the same instant.
    */
  private def exportChildIssues(detail: JootoTaskDetail,
                                clock: ReplayClock,
                                childIssueIdBase: Long,
                                childIssueCount: Int): Int = {
    val children = converter.toChildIssues(detail, childIssueIdBase, childIssueCount)

    children.foreach { child =>
      val at        = clock.tick()
      // The child issue and its status comment share `at`. The "issue" and "comment" kinds give
      // them separate paths.
      val issuePath = backlogPaths.issueDirectoryPath("issue", child.issue.id, at, 0)
      IOUtil.output(backlogPaths.issueJson(issuePath), child.issue.toJson.prettyPrint)

      val comment     = converter.toChildStatusComment(child)
      val commentPath = backlogPaths.issueDirectoryPath("comment", child.issue.id, at, 0)
      IOUtil.output(backlogPaths.issueJson(commentPath), comment.toJson.prettyPrint)
    }

    children.size
  }

  private def exportIssue(detail: JootoTaskDetail, issue: BacklogIssue, clock: ReplayClock): Unit = {
    val path            = backlogPaths.issueDirectoryPath("issue", issue.id, clock.tick(), 0)
    val taskAttachments = detail.attachments.filter(_.belongsToTask)
    val names           = JootoConverter.attachmentNames(taskAttachments)
    // The files are only submitted here. The issue JSON may be written before they finish.
    taskAttachments.foreach(attachment => download(path, attachment, names(attachment.id)))
    IOUtil.output(backlogPaths.issueJson(path), issue.toJson.prettyPrint)
  }

  private def exportComments(detail: JootoTaskDetail, clock: ReplayClock): Unit =
    detail.comments.zipWithIndex.foreach {
      case (comment, index) =>
        val converted = converter.toBacklogComment(detail.task, comment)
        val path      = backlogPaths.issueDirectoryPath("comment", detail.task.id, clock.tick(), index)
        val names     = JootoConverter.attachmentNames(comment.attachments)
        // Names are computed per comment, so they are unique only within that comment's
        // attachments.
        comment.attachments.foreach(attachment => download(path, attachment, names(attachment.id)))
        IOUtil.output(backlogPaths.issueJson(path), converted.toJson.prettyPrint)
    }

  private def exportStatusChange(detail: JootoTaskDetail, clock: ReplayClock): Unit = {
    val comment = converter.toStatusComment(detail)
    // The status comment takes index comments.size, the slot after the comments' own indices 0 to
    // size-1.
    val path    = backlogPaths.issueDirectoryPath("comment", detail.task.id, clock.tick(), detail.comments.size)
    IOUtil.output(backlogPaths.issueJson(path), comment.toJson.prettyPrint)
  }

  private def download(eventPath: File, attachment: JootoAttachment, name: String): Unit = {
    // The directory is created here, before the background download is submitted, so the download
    // writes into a directory that already exists.
    val directory = backlogPaths.issueAttachmentDirectoryPath(eventPath)
    val target    = backlogPaths.issueAttachmentPath(directory, name)
    IOUtil.createDirectory(directory)

    downloads.submit(fetchInto(target, attachment, name))
  }

  /**
    * `target` is left as an empty file when the download fails, so the file
    * named in the JSON beside it still exists.
    */
  private def fetchInto(target: File, attachment: JootoAttachment, name: String): Unit = {
    def fetch(url: String, target: File) =
      api.downloadAttachment(url, target.path)

    // A 403 means the URL has expired, so the download is retried once with a fresh one.
    val downloaded = attachmentUrls.freshUrlOf(attachment).flatMap {
      case (url, seen) =>
        fetch(url, target) match {
          // Only a 403 from the response is retried. Any other failure is returned as it is.
          case Left(error: JootoResponseError) if 403 == error.statusCode =>
            // Refreshes only if no newer URL has been fetched since `seen`.
            attachmentUrls
              .refreshUnlessNewerThan(seen)
              .flatMap(_ => attachmentUrls.urlOf(attachment))
              .flatMap(freshUrl => fetch(freshUrl, target))
          case other =>
            other
        }
    }

    downloaded.left.foreach { error =>
      logger.warn(s"Could not download the Jooto attachment ${attachment.id} ($name): ${error.message}")
      // A file already present, possibly partly written, is kept rather than replaced.
      if (!target.exists) {
        // Leave an empty placeholder in place of the missing file.
        Try(target.createFile()).failed.foreach { e =>
          logger.warn(s"Could not leave a placeholder for $name: ${e.getMessage}")
        }
      }
    }
  }
}

object IssuesExporter {

  /**
    * The origin of every replayed timeline. It is fixed rather than read from
    * the clock.
    */
  private[service] val ReplayStart: Long = 0L
}

/**
  * Hands out a strictly increasing sequence of timestamps, one millisecond
  * apart, starting at `start`.
  */
final private[service] class ReplayClock(start: Long) {

  private var next = start

  def tick(): Date = {
    // Epoch milliseconds: with ReplayStart 0, the ticks are 0, 1, 2, and so on.
    val at = new Date(next)
    next += 1L
    at
  }
}
