/*
 * Holds the Jooto and Backlog API settings together with the export options, and builds the
 * exporter's ExportConfig from the Backlog project key and the exclude, checklist and
 * download-parallelism settings.
 */
package com.nulabinc.backlog.jt2b.conf

import com.nulabinc.backlog.jt2b.exporter.conf.{ChecklistImport, ExcludeOptions, ExportConfig}
import com.nulabinc.backlog.jt2b.jooto.conf.JootoApiConfiguration
import com.nulabinc.backlog.migration.common.conf.BacklogApiConfiguration

case class AppConfiguration(
  jooto: Option[JootoApiConfiguration],
  backlog: BacklogApiConfiguration,
  exclude: ExcludeOptions,
  retryCount: Int,
  checklist: ChecklistImport = ChecklistImport.default,
  disableSslVerify: Boolean = false,
  // ダウンロードの並列数。
  downloadParallelism: Int = ExportConfig.DefaultDownloadParallelism
) {

  def projectKey: String = backlog.projectKey

  /**
   * Builds a new config on each call, and leaves jooto, retryCount and disableSslVerify out of it.
   */
  def exportConfig: ExportConfig =
    ExportConfig(projectKey = projectKey, exclude = exclude, checklist = checklist, downloadParallelism = downloadParallelism)

}
