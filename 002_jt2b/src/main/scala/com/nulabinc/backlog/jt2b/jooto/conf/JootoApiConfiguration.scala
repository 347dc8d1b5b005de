package com.nulabinc.backlog.jt2b.jooto.conf

/**
 * How to reach the Jooto API and which board to read. `interval` is the least time between two
 * requests, in milliseconds.
 */
case class JootoApiConfiguration(
  apiKey: String,
  boardId: Long,
  url: String,
  perPage: Int,
  requestRetryCount: Int,
  interval: Long,
  disableSslVerify: Boolean
) {

  /** The URL without trailing slashes, for the API paths to follow. */
  def baseUrl: String = url.trim.replaceAll("/+$", "")
}
