package com.nulabinc.backlog.jt2b.exporter.service

import java.util.concurrent.{ConcurrentLinkedQueue, ExecutorService, Executors, Future, ThreadFactory}

import com.nulabinc.backlog.migration.common.utils.Logging

import scala.util.Try

/**
 * Runs attachment downloads on a fixed pool of daemon threads.
 */
private[service] final class Downloads(parallelism: Int) extends Logging {

  /**
   * Zero or negative parallelism would make newFixedThreadPool throw, so at least one thread is
   * used.
   */
  private val pool: ExecutorService = Executors.newFixedThreadPool(
    math.max(1, parallelism),
    new ThreadFactory {
      override def newThread(work: Runnable): Thread = {
        val thread = new Thread(work, "attachment-download")
        // Daemon threads do not keep the JVM alive if awaitAll is never reached.
        thread.setDaemon(true)
        thread
      }
    }
  )

  private val submitted = new ConcurrentLinkedQueue[Future[_]]()

  /** Runs the work on the pool; a failure is logged. */
  def submit(work: => Unit): Unit = {
    submitted.add(pool.submit(new Runnable {
      override def run(): Unit =
        // Try catches only non-fatal throwables; fatal errors are not logged here.
        Try(work).failed
          .foreach(e => logger.error(s"Attachment download failed: ${e.getMessage}", e))
    })); ()
  }

  /** How many submitted downloads have not yet finished. */
  def outstanding: Int = {
    var count = 0
    submitted.forEach(f => if (!f.isDone()) count = count + 1)
    count
  }

  /** Waits for everything submitted and releases the pool's threads. */
  def awaitAll(): Unit = {
    var done: Future[_] = submitted.poll()
    while (done != null) {
      // Failures are already logged inside the task, so the result of get() is discarded.
      Try(done.get()); ()
      done = submitted.poll()
    }
    // The pool is shut down after the wait, so a submit after awaitAll is rejected.
    pool.shutdown()
  }
}
