/*
 * Collects the names of issue types, categories, versions and custom fields that issues and
 * comment change logs refer to, then resolves them against the definitions each service returns.
 * Callers feed data through the parse overloads or the add methods, which grow four shared mutable
 * name sets across calls. The four resolving methods read those sets later. Each matches names to
 * existing entries and builds a bare entry for any name the service does not know. Resolve only
 * after every parse call, since a result reflects only the names added so far.
 */
package com.nulabinc.backlog.exporter.actor

import com.nulabinc.backlog.migration.conf.BacklogConstantValue
import com.nulabinc.backlog.migration.converter.Backlog4jConverters._
import com.nulabinc.backlog.migration.domain._
import com.nulabinc.backlog.migration.service._
import com.nulabinc.backlog.migration.utils.Logging

import scala.collection.mutable

/**
  * Collects the names of categories, issue types, versions and custom fields used by issues and comments.
  */
class UsingProperty(versionService: VersionService,
                    issueCategoryService: IssueCategoryService,
                    issueTypeService: IssueTypeService,
                    customFieldSettingService: CustomFieldSettingService) extends Logging {

  /**
   * Sets drop repeated names as they arrive; a category or version entry may hold a
   * comma-separated list, which is split only when resolved.
   */
  private[this] val categoryNames           = mutable.Set.empty[String]
  private[this] val issueTypeNames          = mutable.Set.empty[String]
  private[this] val versionNames            = mutable.Set.empty[String]
  private[this] val customFieldSettingNames = mutable.Set.empty[String]

  def categories(): Seq[BacklogIssueCategory] = {

    // Trims each piece, so "A, B" yields Seq("A", "B") and each is matched separately.
    def splitValues(value: String): Seq[String] =
      value.split(",").toSeq.map(_.trim())

    def findCategory(value: String, allCategories: Seq[BacklogIssueCategory]): Option[BacklogIssueCategory] =
      allCategories.find(_.name == value)

    def existsCategory(value: String, allCategories: Seq[BacklogIssueCategory]): Boolean =
      allCategories.exists(_.name == value)

    def addCategory(category: BacklogIssueCategory, categories: mutable.Set[BacklogIssueCategory]) =
      categories += category

    val categories = mutable.Set.empty[BacklogIssueCategory]
    // Fetched once per call; every name is compared against this list by exact name equality.
    val allCategories = issueCategoryService.allIssueCategories()

    // names known to the service take its entries, the rest are built from the name
    categoryNames.filter(_.nonEmpty)
      .flatMap(splitValues)
      .filter(value => existsCategory(value, allCategories))
      .flatMap(value => findCategory(value, allCategories))
      .foreach(category => addCategory(category, categories))

    // Runs over the same names with the opposite filter, so each name lands in exactly one pass:
    // matched names reuse the service entry, unmatched ones get a new entry built from the name
    // alone.
    categoryNames.filter(_.nonEmpty)
      .flatMap(splitValues)
      .filterNot(value => existsCategory(value, allCategories))
      .map(name => Category(name))
      .foreach(category => addCategory(category, categories))

    // Built from a mutable set, so entries that compare equal appear once and the order is not
    // fixed.
    categories.toSeq
  }

  def issueTypes(): Seq[BacklogIssueType] = {

    def findIssueType(value: String, allIssueTypes: Seq[BacklogIssueType]): Option[BacklogIssueType] =
      allIssueTypes.find(_.name == value)

    def existsIssueType(value: String, allIssueTypes: Seq[BacklogIssueType]): Boolean =
      allIssueTypes.exists(_.name == value)

    def addIssueType(issueType: BacklogIssueType, issueTypes: mutable.Set[BacklogIssueType]) =
      issueTypes += issueType

    val issueTypes = mutable.Set.empty[BacklogIssueType]
    val allIssueTypes = issueTypeService.allIssueTypes()

    // Issue type names are not split at commas, unlike categories and versions, so a name
    // containing a comma is matched whole.
    issueTypeNames.filter(_.nonEmpty)
      .filter(value => existsIssueType(value, allIssueTypes))
      .flatMap(value => findIssueType(value, allIssueTypes))
      .foreach(issueType => addIssueType(issueType, issueTypes))

    issueTypeNames.filter(_.nonEmpty)
      .filterNot(value => existsIssueType(value, allIssueTypes))
      .map(name => IssueType(name))
      .foreach(issueType => addIssueType(issueType, issueTypes))

    issueTypes.toSeq
  }

  def versions(): Seq[BacklogVersion] = {

    def splitValues(value: String): Seq[String] =
      value.split(",").toSeq.map(_.trim())

    def findVersion(value: String, allVersions: Seq[BacklogVersion]): Option[BacklogVersion] =
      allVersions.find(_.name == value)

    def existsVersion(value: String, allVersions: Seq[BacklogVersion]): Boolean =
      allVersions.exists(_.name == value)

    def addVersion(version: BacklogVersion, versions: mutable.Set[BacklogVersion]) =
      versions += version

    val versions = mutable.Set.empty[BacklogVersion]
    // Version and milestone names share one set, so both resolve against this single list.
    val allVersions = versionService.allVersions()

    versionNames.filter(_.nonEmpty)
      .flatMap(splitValues)
      .filter(value => existsVersion(value, allVersions))
      .flatMap(value => findVersion(value, allVersions))
      .foreach(version => addVersion(version, versions))

    versionNames.filter(_.nonEmpty)
      .flatMap(splitValues)
      .filterNot(value => existsVersion(value, allVersions))
      .map(name => Version(name))
      .foreach(version => addVersion(version, versions))

    versions.toSeq
  }

  def customFieldSettings(): Seq[BacklogCustomFieldSetting] = {

    def findCustomFieldSetting(value: String, allCustomFieldSettings: Seq[BacklogCustomFieldSetting]): Option[BacklogCustomFieldSetting] =
      allCustomFieldSettings.find(_.name == value)

    def existsCustomFieldSetting(value: String, allCustomFieldSettings: Seq[BacklogCustomFieldSetting]): Boolean =
      allCustomFieldSettings.exists(_.name == value)

    def addCustomFieldSetting(customFieldSetting: BacklogCustomFieldSetting,
                              customFieldSettings: mutable.Set[BacklogCustomFieldSetting]) =
      customFieldSettings += customFieldSetting

    val customFieldSettings = mutable.Set.empty[BacklogCustomFieldSetting]
    val allCustomFieldSettings = customFieldSettingService.allCustomFieldSettings()

    // Custom field names are matched whole, without comma splitting.
    customFieldSettingNames.filter(_.nonEmpty)
      .filter(value => existsCustomFieldSetting(value, allCustomFieldSettings))
      .flatMap(value => findCustomFieldSetting(value, allCustomFieldSettings))
      .foreach(customFieldSetting => addCustomFieldSetting(customFieldSetting, customFieldSettings))

    customFieldSettingNames.filter(_.nonEmpty)
      .filterNot(value => existsCustomFieldSetting(value, allCustomFieldSettings))
      .map(name => CustomFieldSetting(name))
      .foreach(customFieldSetting => addCustomFieldSetting(customFieldSetting, customFieldSettings))

    customFieldSettings.toSeq
  }

  /**
   * Public so names can be registered without an issue or comment; empty names are accepted here
   * but skipped when resolving.
   */
  def addIssueType(name: String)          = issueTypeNames += name
  def addCategory(name: String)           = categoryNames += name
  def addVersion(name: String)            = versionNames += name
  def addCustomFieldSetting(name: String) = customFieldSettingNames += name

  def parse(issue: BacklogIssue): Unit = {
    // An issue with no issue type name adds nothing.
    issue.optIssueTypeName.map(addIssueType)
    issue.categoryNames.foreach(addCategory)
    issue.versionNames.foreach(addVersion)
    // Milestones are recorded as versions and resolve through versions().
    issue.milestoneNames.foreach(addVersion)
    issue.customFields.map(_.name).foreach(addCustomFieldSetting)
  }

  def parse(comment: BacklogComment): Unit = {
    // Only change logs contribute; other comment content is not read.
    comment.changeLogs.map(parse)
  }

  private[this] def parse(changeLog: BacklogChangeLog): Unit = {
    // Component changes name categories. Both new and original values are kept, so a category
    // removed by the change still resolves.
    if(changeLog.field == BacklogConstantValue.ChangeLog.COMPONENT) {
      changeLog.optNewValue.map(addCategory)
      changeLog.optOriginalValue.map(addCategory)
    }
    if(changeLog.field == BacklogConstantValue.ChangeLog.VERSION) {
      changeLog.optNewValue.map(addVersion)
      changeLog.optOriginalValue.map(addVersion)
    }
    // Milestone changes, like version changes, feed the version name set.
    if(changeLog.field == BacklogConstantValue.ChangeLog.MILESTONE) {
      changeLog.optNewValue.map(addVersion)
      changeLog.optOriginalValue.map(addVersion)
    }
    if(changeLog.field == BacklogConstantValue.ChangeLog.ISSUE_TYPE) {
      changeLog.optNewValue.map(addIssueType)
      changeLog.optOriginalValue.map(addIssueType)
    }
    // Checked independently of the field tests above: any change log carrying attribute info has
    // its field name counted as a custom field, and Option skips a null field.
    if(changeLog.optAttributeInfo.isDefined) {
      Option(changeLog.field).map(addCustomFieldSetting)
    }
  }

}
