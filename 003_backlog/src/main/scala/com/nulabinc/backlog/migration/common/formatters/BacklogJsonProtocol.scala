/*
 * Gives the spray-json formats for the Backlog domain values, most of them generated from the case
 * class constructors as objects keyed by field name. Three are written by hand. Statuses gain an
 * `isCustom` flag that picks the class on reading. Issues are written field by field with nulls
 * dropped and read with missing lists taken as empty. Events tell an issue from a comment by the
 * presence of `ticketType`. A generated format takes the formats of its fields when the object
 * initialises, so those formats must be declared above it.
 */
package com.nulabinc.backlog.migration.common.formatters

import com.nulabinc.backlog.migration.common.domain._
import spray.json._

/**
 * How the export tree writes and reads back each Backlog value.
 */
object BacklogJsonProtocol extends DefaultJsonProtocol {

  /**
   * The six fields map one to one. A `None` field is left out when written and read back as `None`
   * when the key is absent.
   */
  implicit val backlogUserFormat: RootJsonFormat[BacklogUser] = jsonFormat6(BacklogUser)
  implicit val backlogProjectUsersWrapperFormat: RootJsonFormat[BacklogProjectUsersWrapper] =
    jsonFormat1(BacklogProjectUsersWrapper)

  /**
   * A status name is a bare JSON string, not an object: `BacklogStatusName("Open")` is written as
   * "Open". Reading anything but a string fails with a deserialization error.
   */
  implicit val backlogStatusNameFormat: JsonFormat[BacklogStatusName] = new JsonFormat[BacklogStatusName] {
    override def write(name: BacklogStatusName): JsValue = JsString(name.value)
    override def read(json: JsValue): BacklogStatusName = BacklogStatusName(json.convertTo[String])
  }

  /**
   * These are private and not implicit, so only `backlogStatusFormat` uses them.
   */
  private val defaultStatusFormat = jsonFormat3(BacklogDefaultStatus)
  /**
   * `.apply` is named because `BacklogCustomStatus` has its own companion object, which then does
   * not extend a function type that `jsonFormat4` could take directly.
   */
  private val customStatusFormat  = jsonFormat4(BacklogCustomStatus.apply)

  /** A status, with `isCustom` telling the two kinds apart. */
  implicit val backlogStatusFormat: RootJsonFormat[BacklogStatus] = new RootJsonFormat[BacklogStatus] {
    // The flag is added beside the class's own fields. A custom status
    // `{"id":5,"name":"Doing","order":2,"colorCodeHex":"#aabbcc"}` is written with
    // `"isCustom":true` added.
    override def write(status: BacklogStatus): JsValue = {
      val fields = status match {
        case default: BacklogDefaultStatus => defaultStatusFormat.write(default).asJsObject.fields
        case custom: BacklogCustomStatus   => customStatusFormat.write(custom).asJsObject.fields
      }
      JsObject(fields + ("isCustom" -> JsBoolean(status.isCustomStatus)))
    }
    // Only an explicit `false` gives a default status. A missing or non-boolean flag falls through
    // to the custom format, which then requires `order` and `colorCodeHex` and fails without them.
    override def read(json: JsValue): BacklogStatus =
      json.asJsObject.fields.get("isCustom") match {
        case Some(JsBoolean(false)) => defaultStatusFormat.read(json)
        case _                      => customStatusFormat.read(json)
      }
  }

  implicit val backlogProjectFormat: RootJsonFormat[BacklogProject]             = jsonFormat17(BacklogProject)
  implicit val backlogIssueTypeFormat: RootJsonFormat[BacklogIssueType]         = jsonFormat4(BacklogIssueType)
  implicit val backlogIssueCategoryFormat: RootJsonFormat[BacklogIssueCategory] = jsonFormat3(BacklogIssueCategory)
  implicit val backlogIssueCategoriesWrapperFormat: RootJsonFormat[BacklogIssueCategoriesWrapper] =
    jsonFormat1(BacklogIssueCategoriesWrapper)

  implicit val backlogIssueSummaryFormat: RootJsonFormat[BacklogIssueSummary] = jsonFormat2(BacklogIssueSummary)
  implicit val backlogOperationFormat: RootJsonFormat[BacklogOperation]       = jsonFormat4(BacklogOperation)
  implicit val backlogAttachmentFormat: RootJsonFormat[BacklogAttachment]     = jsonFormat2(BacklogAttachment)
  implicit val backlogChangeLogFormat: RootJsonFormat[BacklogChangeLog]       = jsonFormat7(BacklogChangeLog)
  /**
   * `.apply` is needed for the same reason as for custom statuses: `BacklogComment` has its own
   * companion object.
   */
  implicit val backlogCommentFormat: RootJsonFormat[BacklogComment]           = jsonFormat7(BacklogComment.apply)

  /** Written by hand: an issue has more fields than the generated formats take. */
  implicit val backlogIssueFormat: RootJsonFormat[BacklogIssue] = new RootJsonFormat[BacklogIssue] {
    // Every field is written by name, then pairs whose value is JSON null are dropped. A `None`
    // such as `dueDate` therefore leaves no key, while an empty list stays as [].
    override def write(issue: BacklogIssue): JsValue =
      JsObject(
        Map(
          "ticketType"      -> issue.ticketType.toJson,
          "id"              -> issue.id.toJson,
          "key"             -> issue.key.toJson,
          "summary"         -> issue.summary.toJson,
          "parentIssueId"   -> issue.parentIssueId.toJson,
          "description"     -> issue.description.toJson,
          "startDate"       -> issue.startDate.toJson,
          "dueDate"         -> issue.dueDate.toJson,
          "estimatedHours"  -> issue.estimatedHours.toJson,
          "actualHours"     -> issue.actualHours.toJson,
          "issueType"       -> issue.issueType.toJson,
          "status"          -> issue.status.toJson,
          "categoryNames"   -> issue.categoryNames.toJson,
          "versionNames"    -> issue.versionNames.toJson,
          "milestoneName"   -> issue.milestoneName.toJson,
          "priorityName"    -> issue.priorityName.toJson,
          "optAssignedUser" -> issue.optAssignedUser.toJson,
          "attachments"     -> issue.attachments.toJson,
          "sharedFiles"     -> issue.sharedFiles.toJson,
          "stars"           -> issue.stars.toJson,
          "customFields"    -> issue.customFields.toJson,
          "operation"       -> issue.operation.toJson,
          "notifiedUsers"   -> issue.notifiedUsers.toJson
        ).filterNot(_._2 == JsNull)
      )

    // `get` requires its key and fails with "Missing <name>". `opt` treats an absent key and an
    // explicit null alike, as `None`. `seq` turns both into an empty `Seq`, so a file without
    // `notifiedUsers` still reads.
    override def read(json: JsValue): BacklogIssue = {
      val fields                                = json.asJsObject.fields
      def get[A: JsonReader](name: String): A   = fields.getOrElse(name, deserializationError(s"Missing $name")).convertTo[A]
      def opt[A: JsonReader](name: String)      = fields.get(name).filterNot(_ == JsNull).map(_.convertTo[A])
      def seq[A: JsonFormat](name: String)      = opt[Seq[A]](name).getOrElse(Seq.empty)
      BacklogIssue(
        ticketType = get[String]("ticketType"),
        id = get[Long]("id"),
        key = get[String]("key"),
        summary = get[BacklogIssueSummary]("summary"),
        parentIssueId = opt[Long]("parentIssueId"),
        description = get[String]("description"),
        startDate = opt[String]("startDate"),
        dueDate = opt[String]("dueDate"),
        estimatedHours = opt[Float]("estimatedHours"),
        actualHours = opt[Float]("actualHours"),
        issueType = opt[String]("issueType"),
        status = get[BacklogStatus]("status"),
        categoryNames = seq[String]("categoryNames"),
        versionNames = seq[String]("versionNames"),
        milestoneName = seq[String]("milestoneName"),
        priorityName = get[String]("priorityName"),
        optAssignedUser = opt[BacklogUser]("optAssignedUser"),
        attachments = seq[BacklogAttachment]("attachments"),
        sharedFiles = seq[String]("sharedFiles"),
        stars = seq[String]("stars"),
        customFields = seq[String]("customFields"),
        operation = get[BacklogOperation]("operation"),
        notifiedUsers = seq[BacklogUser]("notifiedUsers")
      )
    }
  }

  /** An exported event: an issue carries `ticketType`, a comment does not. */
  implicit val backlogEventFormat: RootJsonFormat[BacklogEvent] = new RootJsonFormat[BacklogEvent] {
    // Each case delegates to its own format, so an issue is written with `ticketType` and a
    // comment without it. `read` below depends on exactly this.
    override def write(event: BacklogEvent): JsValue = event match {
      case issue: BacklogIssue     => issue.toJson
      case comment: BacklogComment => comment.toJson
    }
    // Any object lacking `ticketType` is read as a comment. A value that is not an object fails in
    // `asJsObject`.
    override def read(json: JsValue): BacklogEvent =
      if (json.asJsObject.fields.contains("ticketType")) json.convertTo[BacklogIssue]
      else json.convertTo[BacklogComment]
  }
}
