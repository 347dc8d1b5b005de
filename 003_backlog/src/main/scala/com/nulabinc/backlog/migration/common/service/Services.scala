/*
 * Turns API answers into domain values through the lenient `Fields` readers, so a missing field
 * becomes an empty string, 0 or false rather than an error. Project and status lookups treat a 404
 * as absence and give `None` or an empty list. Other API errors reach the caller.
 */
package com.nulabinc.backlog.migration.common.service

import com.nulabinc.backlog.migration.common.conf.BacklogApiConfiguration
import com.nulabinc.backlog.migration.common.domain._
import com.nulabinc.backlog.migration.common.service.BacklogRestClient.Fields
import javax.inject.Inject
import spray.json.JsValue

class SpaceService @Inject() (client: BacklogRestClient) {

  def space: BacklogSpace = {
    val json = client.get("/space")
    BacklogSpace(json.str("spaceKey"), json.str("name"))
  }
}

class UserService @Inject() (client: BacklogRestClient) {

  /** Every user of the space. */
  def allUsers: Seq[BacklogUser] =
    // The id is always `Some`, holding 0 when the answer has none. The password is never taken
    // from the API.
    client.get("/users").array.map { json =>
      BacklogUser(
        optId = Some(json.long("id")),
        optUserId = json.optStr("userId"),
        optPassword = None,
        name = json.str("name"),
        optMailAddress = json.optStr("mailAddress"),
        roleType = json.long("roleType").toInt
      )
    }
}

class ProjectService @Inject() (client: BacklogRestClient) {

  def optProject(key: String): Option[BacklogProject] =
    // Only a 404 is caught. Any other failure, other 4xx codes included, is thrown to the caller.
    try Some(ProjectService.toProject(client.get(s"/projects/$key")))
    catch { case BacklogApiError(404, _) => None }
}

object ProjectService {

  private def toProject(json: JsValue): BacklogProject =
    BacklogProject(
      optId = Some(json.long("id")),
      name = json.str("name"),
      key = json.str("projectKey"),
      isChartEnabled = json.bool("chartEnabled"),
      isSubtaskingEnabled = json.bool("subtaskingEnabled"),
      textFormattingRule = json.str("textFormattingRule"),
      projectLeaderCanEditProjectLeader = json.bool("projectLeaderCanEditProjectLeader"),
      isArchived = json.bool("archived"),
      useResolvedForChart = json.bool("useResolvedForChart"),
      useWikiTreeView = json.bool("useWikiTreeView"),
      useOriginalImageSizeAtWiki = json.bool("useOriginalImageSizeAtWiki"),
      useWiki = json.bool("useWiki"),
      useFileSharing = json.bool("useFileSharing"),
      useSubversion = json.bool("useSubversion"),
      useGit = json.bool("useGit"),
      useDevAttributes = json.bool("useDevAttributes"),
      useDocument = json.bool("useDocument")
    )
}

/** The statuses of the configured project: none while the project does not exist. */
class StatusService @Inject() (client: BacklogRestClient, apiConfig: BacklogApiConfiguration) {

  def allStatuses: Seq[BacklogStatus] =
    try client.get(s"/projects/${apiConfig.projectKey}/statuses").array.map(StatusService.toStatus)
    catch { case BacklogApiError(404, _) => Seq.empty }

  def allStatusesForExport: BacklogStatuses = BacklogStatuses(allStatuses)
}

object StatusService {

  /** Every project starts with the statuses of these ids; the others are custom. */
  private val DefaultStatusIds = 1L to 4L

  /**
   * For example, `{"id":3,"name":" Done ","displayOrder":3000}` gives `BacklogDefaultStatus(3, "
   * Done ", 3000)`, with the name left untrimmed. Id 5 with color "#ff0000" gives a custom status
   * with that colour.
   */
  def toStatus(json: JsValue): BacklogStatus = {
    val id   = json.long("id")
    val name = BacklogStatusName(json.str("name"))
    val order = json.long("displayOrder").toInt
    if (DefaultStatusIds.contains(id)) BacklogDefaultStatus(id, name, order)
    else BacklogCustomStatus(id, name, order, json.str("color"))
  }
}
