package com.nulabinc.backlog.migration.common.conf

/**
 * Where the Backlog API is and how to reach it: the space URL, the API key and the project key.
 */
case class BacklogApiConfiguration(url: String, key: String, projectKey: String)
