/*
 * Fans wiki analysis for one project out to a pool of worker actors, then replies once all of them
 * are counted off. The wiki list and a latch sized to it are built when the actor is constructed.
 * A Do message sends one message per wiki, carrying the shared latch and the progress console, and
 * replies Done after the latch opens.
 */
package com.nulabinc.backlog.mapping.actor

import java.util.concurrent.CountDownLatch

import akka.actor.SupervisorStrategy.Restart
import akka.actor._
import akka.routing._
import com.nulabinc.backlog.mapping.core.ProjectInfo
import com.nulabinc.backlog.migration.conf.BacklogConfiguration
import com.nulabinc.backlog.migration.service.WikiService
import com.nulabinc.backlog.migration.modules.akkaguice.NamedActor
import com.nulabinc.backlog.migration.utils.{Logging, ProgressBar}
import com.osinka.i18n.Messages
import javax.inject.Inject

import scala.concurrent.duration._

class WikisActor @Inject()(wikiService: WikiService) extends Actor with BacklogConfiguration with Logging {

  import WikisActor._

  private[this] val strategy = {
    // Any failure in a worker restarts that worker, with up to ten restarts within one minute.
    OneForOneStrategy(maxNrOfRetries = 10, withinTimeRange = 1 minute) {
      case _ => Restart
    }
  }

  private[this] val wikis = wikiService.allWikis()
  /**
   * The latch is built once per actor, so once a Do has finished, a later Do would not wait; with
   * no wikis, await returns at once.
   */
  private[this] val completion = new CountDownLatch(wikis.size)
  private[this] val console = (ProgressBar.progress _)(
    Messages("common.wikis")(userLang),
    Messages("message.analyzing")(userLang),
    Messages("message.analyzed")(userLang)
  )

  def receive: Receive = {
    case Do(projectInfo: ProjectInfo) => {
      val router = SmallestMailboxPool(nrOfInstances = akkaMailBoxPool, supervisorStrategy = strategy)
      val wikiActor: ActorRef = context.actorOf(router.props(Props(new WikiActor(wikiService, projectInfo))))
      wikis.foreach { wiki =>
        wikiActor ! WikiActor.Do(wiki.id, completion, wikis.size, console)
      }
      // blocks until every wiki has been processed
      completion.await()
      sender ! Done(projectInfo)
    }
  }

}

object WikisActor extends NamedActor {

  override final val name = "WikisActor"

  case class Do(projectInfo: ProjectInfo)
  case class Done(projectInfo: ProjectInfo)

}
