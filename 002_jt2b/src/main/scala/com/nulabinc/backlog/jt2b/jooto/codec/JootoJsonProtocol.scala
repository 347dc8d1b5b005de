/*
 * Decodes JSON from a task-board service into the domain case classes through spray-json readers.
 * Every reader pulls its fields through the private RichJsValue helpers, which treat JsNull as
 * absent and coerce numbers, strings and booleans leniently. They fail only when a required id or
 * name is missing or the value is not an object. The organization, board and task readers first
 * unwrap a same-named envelope, so both wrapped and bare objects decode. Listings go through
 * readPage, and readErrorMessage pulls error text without throwing.
 */
package com.nulabinc.backlog.jt2b.jooto.codec

import com.nulabinc.backlog.jt2b.jooto.domain._
import spray.json._

import scala.util.Try

object JootoJsonProtocol extends DefaultJsonProtocol {

  case class Page[A](
    items:      Seq[A],
    page:       Int,
    perPage:    Int,
    total:      Int,
    totalPages: Int
  ) {
    /**
     * With the readPage defaults (page 1, totalPages 1), a response with no paging fields reports
     * no next page; page 2 of 3 gives true, 3 of 3 gives false.
     */
    def hasNext: Boolean = page < totalPages
  }

  /**
   * Items come from the array under the caller's key, or an empty Seq if it is missing. Each
   * element uses A's reader, so one bad element fails the whole page.
   */
  def readPage[A: JsonReader](key: String)(value: JsValue): Page[A] =
    Page[A](
      items      = value.items[A](key),
      page       = value.int("page").getOrElse(1),
      perPage    = value.int("per_page").getOrElse(0),
      total      = value.int("total").getOrElse(0),
      totalPages = value.int("total_pages").getOrElse(1)
    )

  implicit val organizationReader: RootJsonReader[JootoOrganization] = value => {
    // The envelope is used only when it is present and non-null; otherwise the value itself is
    // read as the organization.
    val root = value.opt("organization").getOrElse(value)
    JootoOrganization(
      id   = root.requiredLong("id"),
      name = root.str("name")
    )
  }

  implicit val organizationUserReader: RootJsonReader[JootoOrganizationUser] = value =>
    JootoOrganizationUser(
      id          = value.requiredLong("id"),
      name        = value.requiredStr("name"),
      displayName = value.str("display_name"),
      email       = value.str("email").getOrElse(""),
      role        = value.str("role")
    )

  implicit val boardUserReader: RootJsonReader[JootoBoardUser] = value =>
    JootoBoardUser(
      id               = value.requiredLong("id"),
      name             = value.requiredStr("name"),
      displayName      = value.str("display_name"),
      email            = value.str("email").getOrElse(""),
      role             = value.str("role"),
      organizationRole = value.str("organization_role")
    )

  implicit val boardReader: RootJsonReader[JootoBoard] = value => {
    val root = value.opt("board").getOrElse(value)
    JootoBoard(
      id          = root.requiredLong("id"),
      title       = root.requiredStr("title"),
      description = root.str("description"),
      archived    = root.bool("archived").getOrElse(false)
    )
  }

  implicit val listReader: RootJsonReader[JootoList] = value =>
    JootoList(
      id       = value.requiredLong("id"),
      name     = value.requiredStr("name"),
      order    = value.int("order"),
      color    = value.str("color"),
      archived = value.bool("archived").getOrElse(false)
    )

  implicit val categoryReader: RootJsonReader[JootoCategory] = value =>
    JootoCategory(
      id      = value.requiredLong("id"),
      boardId = value.long("board_id"),
      name    = value.requiredStr("name"),
      color   = value.str("color")
    )

  implicit val taskReader: RootJsonReader[JootoTask] = value => {
    val root = value.opt("task").getOrElse(value)
    // A missing board_id or list_id becomes 0L rather than None, so callers cannot tell absent
    // from zero here.
    JootoTask(
      id               = root.requiredLong("id"),
      taskNumber       = root.long("task_number"),
      name             = root.str("name").getOrElse(""),
      description      = root.str("description"),
      assignedUserIds  = root.longs("assigned_user_ids"),
      createdAt        = root.str("created_at"),
      updatedAt        = root.str("updated_at"),
      startDateTime    = root.str("start_date_time"),
      deadlineDateTime = root.str("deadline_date_time"),
      boardId          = root.long("board_id").getOrElse(0L),
      listId           = root.long("list_id").getOrElse(0L),
      creatorId        = root.long("creator_id"),
      categories       = root.items[JootoCategory]("categories"),
      effort           = root.str("effort"),
      actual           = root.str("actual"),
      archived         = root.bool("archived").getOrElse(false),
      status           = root.str("status")
    )
  }

  implicit val attachmentReader: RootJsonReader[JootoAttachment] = value =>
    JootoAttachment(
      id          = value.requiredLong("id"),
      boardId     = value.long("board_id"),
      taskId      = value.long("task_id"),
      commentId   = value.long("comment_id"),
      ownerId     = value.long("owner_id"),
      name        = value.str("name"),
      contentType = value.str("content_type"),
      uploadedAt  = value.str("uploaded_at"),
      url         = value.str("url")
    )

  implicit val commentSenderReader: RootJsonReader[JootoCommentSender] = value =>
    JootoCommentSender(
      id          = value.requiredLong("id"),
      name        = value.str("name").getOrElse(""),
      displayName = value.str("display_name")
    )

  implicit val commentReader: RootJsonReader[JootoComment] = value =>
    JootoComment(
      id             = value.requiredLong("id"),
      taskId         = value.long("task_id").getOrElse(0L),
      content        = value.str("content"),
      createdAt      = value.str("created_at"),
      updatedAt      = value.str("updated_at"),
      attachments    = value.items[JootoAttachment]("attachments"),
      sender         = value.opt("sender").map(_.convertTo[JootoCommentSender]),
      mentionedUsers = value.items[JootoMentionedUser]("mentioned_users")
    )

  implicit val mentionedUserReader: RootJsonReader[JootoMentionedUser] = value =>
    JootoMentionedUser(
      id          = value.long("id"),
      name        = value.str("name").getOrElse(""),
      displayName = value.str("display_name")
    )

  implicit val checklistReader: RootJsonReader[JootoChecklist] = value =>
    JootoChecklist(
      id         = value.requiredLong("id"),
      title      = value.str("title").getOrElse(""),
      taskId     = value.long("task_id"),
      percentage = value.double("percentage")
    )

  implicit val checklistItemReader: RootJsonReader[JootoChecklistItem] = value =>
    JootoChecklistItem(
      id               = value.requiredLong("id"),
      content          = value.str("content").getOrElse(""),
      checked          = value.bool("checked").getOrElse(false),
      assignedUserIds  = value.longs("assigned_user_ids"),
      startDateTime    = value.str("start_date_time"),
      deadlineDateTime = value.str("deadline_date_time")
    )

  /**
   * Joins the message of each object in "errors" with ", ", so [{"message":"a"},{"message":"b"}]
   * gives Some("a, b"). Falls back to a top-level "message". Try turns a non-object root into
   * None.
   */
  def readErrorMessage(value: JsValue): Option[String] = Try {
    val fromList = value.array("errors").collect { case e: JsObject => e }.flatMap(_.str("message"))
    if (fromList.nonEmpty) Some(fromList.mkString(", ")) else value.str("message")
  }.toOption.flatten

  /**
   * Field accessors used by every reader; each one first requires the value to be a JSON object.
   */
  private final implicit class RichJsValue(private val value: JsValue) extends AnyVal {

    def obj: JsObject =
      value match {
        case jsObject: JsObject => jsObject
        case _                  => deserializationError("Expected a JSON object but got: " + value.compactPrint)
      }

    def opt(key: String): Option[JsValue] =
      // A key holding JSON null counts as missing, so every accessor below returns None or empty
      // for it.
      obj.fields.get(key).filterNot(_ == JsNull)

    /**
     * Numbers are rendered plainly with trailing zeros dropped: 1.50 gives "1.5" and 100 gives
     * "100". Booleans become "true" or "false", while arrays, objects and empty strings give None.
     */
    def str(key: String): Option[String] =
      opt(key).collect {
        case JsString(string)  => string
        case JsNumber(number)  => number.bigDecimal.stripTrailingZeros.toPlainString
        case JsBoolean(bool)   => bool.toString
      }.filter(_.nonEmpty)

    /**
     * A JSON number is truncated toward zero (3.9 gives 3). A string counts only if it is an
     * integer after trimming, so " 42 " gives 42 and "4.2" gives None.
     */
    def long(key: String): Option[Long] =
      opt(key).collect {
        case JsNumber(number)                        => number.toLong
        case JsString(string) if string.trim.matches("-?\\d+") => string.trim.toLong
      }

    def int(key: String): Option[Int] =
      // Accepts the same inputs as long, then narrows with toInt.
      long(key).map(_.toInt)

    def double(key: String): Option[Double] =
      opt(key).collect {
        case JsNumber(number) => number.toDouble
        // Unlike long, an unparsable string throws a deserialization error instead of giving None.
        case JsString(string) => string.trim.toDoubleOption.getOrElse(deserializationError("Not a number: " + string))
      }

    def bool(key: String): Option[Boolean] =
      opt(key).collect {
        case JsBoolean(bool)          => bool
        // Any non-zero number is true. Only the exact strings "true", "1", "false" and "0" are
        // read, so "yes" gives None.
        case JsNumber(number)         => number != 0
        case JsString("true" | "1")   => true
        case JsString("false" | "0")  => false
      }

    def array(key: String): Seq[JsValue] =
      // A missing, null or non-array value gives an empty Vector, never an error.
      opt(key).collect { case JsArray(elements) => elements }.getOrElse(Vector.empty)

    def longs(key: String): Seq[Long] =
      // Elements that are not integer-like are dropped silently: [1, "2", "x"] gives Seq(1, 2).
      array(key).collect {
        case JsNumber(number)                        => number.toLong
        case JsString(string) if string.trim.matches("-?\\d+") => string.trim.toLong
      }

    def items[A: JsonReader](key: String): Seq[A] =
      // Each element goes through A's reader, so a malformed element throws.
      array(key).map(_.convertTo[A])

    def requiredLong(key: String): Long =
      // Missing, null or non-integer values all throw a DeserializationException naming the key.
      long(key).getOrElse(deserializationError("Missing required numeric field '" + key + "'"))

    def requiredStr(key: String): String =
      str(key).getOrElse(deserializationError("Missing required string field '" + key + "'"))
  }
}
