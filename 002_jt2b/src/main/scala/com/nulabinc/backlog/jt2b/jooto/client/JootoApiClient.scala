package com.nulabinc.backlog.jt2b.jooto.client

import java.nio.file.Path

import com.nulabinc.backlog.jt2b.jooto.codec.JootoJsonProtocol._
import com.nulabinc.backlog.jt2b.jooto.conf.JootoApiConfiguration
import com.nulabinc.backlog.jt2b.jooto.domain._
import com.nulabinc.backlog.migration.common.utils.Logging

/**
 * Reads the data of a Jooto board.
 */
class JootoApiClient(config: JootoApiConfiguration, rest: JootoRestClient) extends Logging {

  private val boardId = config.boardId

  def rateLimitSnapshot: RateLimitSnapshot = rest.rateLimitSnapshot

  /**
   * Reads the target organization.
   */
  def organization(): Either[JootoApiError, JootoOrganization] = {
    rest.get("/v1/organization").map(_.convertTo[JootoOrganization])
  }

  /**
   * Reads all the people of the target organization.
   */
  def organizationUsers(): Either[JootoApiError, Seq[JootoOrganizationUser]] = {
    rest.getAll[JootoOrganizationUser]("/v1/users", key = "users")
  }

  /**
   * Reads the target board.
   */
  def board(): Either[JootoApiError, JootoBoard] = {
    rest.get(s"/v1/boards/${boardId}").map(_.convertTo[JootoBoard])
  }

  /**
   * Reads all the members of the target board.
   */
  def boardUsers(): Either[JootoApiError, Seq[JootoBoardUser]] = {
    rest.getAll[JootoBoardUser](s"/v1/boards/${boardId}/users", key = "users")
  }

  /**
   * Reads all the lists of the target board, in the board's order.
   */
  def lists(): Either[JootoApiError, Seq[JootoList]] = {
    rest.getAll[JootoList](s"/v1/boards/${boardId}/lists", key = "lists", params = Seq("order" -> "asc"))
      .map(sortByBoardOrder)
  }

  /**
   * Reads all the categories (colors) of the target board.
   */
  def categories(): Either[JootoApiError, Seq[JootoCategory]] = {
    rest.getAll[JootoCategory](s"/v1/boards/${boardId}/categories", key = "categories")
  }

  /**
   * Reads all the tasks of the target board.
   *
   * Archived tasks are left out unless includeArchived is set.
   */
  def tasks(includeArchived: Boolean): Either[JootoApiError, Seq[JootoTask]] = {
    // No archived parameter is sent here, so no archived filter is applied.
    val params = if (includeArchived) Seq.empty else Seq("archived" -> "false")
    rest.getAll[JootoTask](s"/v1/boards/${boardId}/tasks", key = "tasks", params = params)
  }

  /**
   * Reads the summaries of all the attachments of the target board.
   */
  def attachments(): Either[JootoApiError, Seq[JootoAttachment]] = {
    rest.getAll[JootoAttachment](s"/v1/boards/${boardId}/attachments", key = "attachments")
  }

  /**
   * Reads all the comments of the given task, oldest first.
   */
  def comments(taskId: Long): Either[JootoApiError, Seq[JootoComment]] = {
    rest
      .getAll[JootoComment](s"/v1/tasks/${taskId}/comments", key = "comments", params = Seq("order" -> "asc"))
      .map(_.sortBy(_.id))
  }

  /**
   * Reads all the checklists of the given task.
   */
  def checklists(taskId: Long): Either[JootoApiError, Seq[JootoChecklist]] = {
    rest.getAll[JootoChecklist](s"/v1/tasks/${taskId}/checklists", key = "checklists", params = Seq("order" -> "asc"))
  }

  /**
   * Reads all the items of the given checklist.
   */
  def checklistItems(checklistId: Long): Either[JootoApiError, Seq[JootoChecklistItem]] = {
    rest.getAll[JootoChecklistItem](s"/v1/checklists/${checklistId}/items", key = "items", params = Seq("order" -> "asc"))
  }

  /**
   * Downloads an attachment into the given file.
   */
  def downloadAttachment(url: String, target: Path): Either[JootoApiError, Unit] = {
    rest.download(url, target)
  }

  /**
   * Reads the task's checklists with all their items. Read failures are
   * logged and give empty results.
   */
  def checklistsWithItems(taskId: Long): Seq[JootoChecklistWithItems] = {
    // An empty result can mean either no checklists or a failed read. Only the log tells them
    // apart.
    checklists(taskId) match {
      case Left(error) =>
        logger.warn(s"Could not read the checklists of task ${taskId}: ${error.message}")
        Seq.empty
      case Right(checklists) =>
        checklists.map { checklist =>
          // If the items of one checklist fail to load, that checklist is kept with no items and
          // the others are still read.
          val items = checklistItems(checklist.id) match {
            case Right(items) => items
            case Left(error) =>
              logger.warn(s"Could not read the items of checklist ${checklist.id}: ${error.message}")
              Seq.empty
          }
          JootoChecklistWithItems(
            checklist = checklist,
            items     = items
          )
        }
    }
  }

  private def sortByBoardOrder(values: Seq[JootoList]): Seq[JootoList] = {
    // Lists without an order sort after all ordered ones, and ties go by id. For example, orders
    // 2, none and 1 come out as 1, 2, then the one without an order.
    values.sortBy(list => (list.order.getOrElse(Int.MaxValue), list.id))
  }

}

object JootoApiClient {

  /**
   * Sorts the tasks the way they appear in the Jooto board: by the
   * position of their list, and the archived tasks last.
   */
  def inBoardOrder(
    lists: Seq[JootoList],
    tasks: Seq[JootoTask]
  ): Seq[JootoTask] = {
    // Positions are indexes into lists as given, so lists must already be in board order, as
    // lists() returns them.
    val positions       = lists.map(_.id).zipWithIndex.toMap
    val archivedListIds = lists.filter(_.archived).map(_.id).toSet

    def isArchived(task: JootoTask): Boolean = {
      // A task in an archived list counts as archived even when its own flag is false.
      task.archived || archivedListIds.contains(task.listId)
    }

    // sortBy is stable and false sorts before true, so active tasks come first. Archived tasks all
    // share Int.MaxValue and so keep their input order.
    tasks.sortBy { task =>
      val archived = isArchived(task)
      // A task whose list is not in lists goes after every known list but still before the
      // archived tasks.
      val position = if (archived) Int.MaxValue else positions.getOrElse(task.listId, Int.MaxValue)
      (archived, position)
    }
  }

}
