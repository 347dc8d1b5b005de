/*
 * Converts backlog4j project, group, user, version, category, issue type and custom field objects
 * into the migration domain's Backlog* case classes, then returns them as pretty-printed JSON
 * through the spray-json formats in BacklogJsonProtocol. Every nested object's apply works the
 * same way: convert each input with a private helper, put the results in a wrapper case class, and
 * serialize that wrapper. Versions, Categories, IssueTypes and CustomFields also take a list of
 * local names. They merge those names into a mutable set built fresh on each call, so no state is
 * kept between calls. Custom field settings first get a base record, and then a helper chosen by
 * field type swaps in a type-specific property.
 */
package com.nulabinc.backlog.exporter.service

import com.nulabinc.backlog.migration.conf.BacklogProperty
import com.nulabinc.backlog.migration.domain._
import com.nulabinc.backlog4j.{CustomField, Group}
import spray.json._

import scala.collection.JavaConverters._
import scala.collection.mutable
import BacklogJsonProtocol._
import com.nulabinc.backlog4j.internal.json.customFields._

/**
 * The nested objects only group the converters, so a call reads as BacklogMarshaller.Users(users)
 * and each returns one JSON document.
 */
object BacklogMarshaller {

  object Project {

    /**
     * Wraps a single project, so the JSON has one project object rather than a list.
     */
    def apply(project: com.nulabinc.backlog4j.Project): String = {
      val backlogProject = getBacklogProject(project)
      // Serialization relies on the implicit formats from BacklogJsonProtocol, and the JSON is
      // pretty-printed.
      BacklogProjectWrapper(project = backlogProject).toJson.prettyPrint
    }

    /**
     * Copies the name, key and two feature flags as they are, and stores the text formatting rule
     * as its enum's string value.
     */
    private[this] def getBacklogProject(project: com.nulabinc.backlog4j.Project) = {
      BacklogProject(
        name = project.getName,
        key = project.getProjectKey,
        chartEnabled = project.isChartEnabled,
        subTaskingEnabled = project.isSubtaskingEnabled,
        textFormattingRule = project.getTextFormattingRule.getStrValue
      )
    }

  }

  object Groups {

    /**
     * Output order matches input order, because the Seq is mapped element by element.
     */
    def apply(groups: Seq[Group]): String = {
      val backlogGroups = groups.map(getBacklogGroup(_))
      BacklogGroupsWrapper(groups = backlogGroups).toJson.prettyPrint
    }

    /**
     * The Java member list is converted with asScala, and only each member's user id is kept, so
     * other member details are not exported.
     */
    private[this] def getBacklogGroup(group: Group) = {
      BacklogGroup(
        name = group.getName,
        members = group.getMembers.asScala.map(_.getUserId)
      )
    }

  }

  object Users {

    /**
     * Users are exported in input order, one entry per input user, with no deduplication.
     */
    def apply(users: Seq[com.nulabinc.backlog4j.User]): String = {
      val backlogUsers = users.map(getBacklogUser(_))
      BacklogUsersWrapper(users = backlogUsers).toJson.prettyPrint
    }

    /**
     * Every exported user gets the same BacklogProperty.PASSWORD. A null user id becomes None.
     */
    private[this] def getBacklogUser(user: com.nulabinc.backlog4j.User) = {
      // The role is stored as its enum's integer value rather than its name.
      BacklogUser(
        userId = Option(user.getUserId),
        password = BacklogProperty.PASSWORD,
        name = user.getName,
        mailAddress = user.getMailAddress,
        roleType = user.getRoleType.getIntValue
      )
    }

  }

  object ProjectUsers {

    /**
     * Same shape as Users, but each entry carries only the id and name.
     */
    def apply(users: Seq[com.nulabinc.backlog4j.User]): String = {
      val backlogProjectUsers = users.map(getBacklogProjectUser(_))
      BacklogProjectUsersWrapper(users = backlogProjectUsers).toJson.prettyPrint
    }

    /**
     * No password or role is written here, unlike getBacklogUser.
     */
    private[this] def getBacklogProjectUser(user: com.nulabinc.backlog4j.User) = {
      BacklogProjectUser(
        userId = Option(user.getUserId),
        name = user.getName
      )
    }

  }

  object Versions {

    def apply(versions: Seq[com.nulabinc.backlog4j.Version], names: Seq[String]): String = {
      // Names that exist only locally are added as archived entries, and Backlog versions as
      // active ones. The set drops exact duplicates, but its toSeq order is hash order, not input
      // order.
      val adds = mutable.Set.empty[BacklogVersion]

      //ローカルのみ存在するバージョンを追加
      names.filter(_.nonEmpty).filter(name => {
        // Matching trims both sides, but the untrimmed local name is stored: with local " v1 " and
        // Backlog "v1", only "v1" is written. Local "a" and "a " both survive, as two entries.
        !versions.exists(version => version.getName.trim == name.trim)
      }).map(getBacklogVersion(_)).foreach(adds += _)

      //バックログのバージョンを追加
      versions.map(getBacklogVersion(_)).foreach(adds += _)

      // Empty names were filtered out above, so this holds only Backlog versions when every local
      // name is blank.
      BacklogVersionsWrapper(versions = adds.toSeq).toJson.prettyPrint
    }

    /**
     * Local-only version: no description or dates, always archived.
     */
    private[this] def getBacklogVersion(name: String) = {
      BacklogVersion(
        name = name,
        description = "",
        startDate = None,
        releaseDueDate = None,
        archived = true
      )
    }

    /**
     * A null description becomes "", and null dates become None. Dates are formatted with
     * BacklogProperty.DATE.
     */
    private[this] def getBacklogVersion(version: com.nulabinc.backlog4j.Version) = {
      BacklogVersion(
        name = version.getName,
        description = Option(version.getDescription).getOrElse(""),
        startDate = Option(version.getStartDate).map(BacklogProperty.DATE.format(_)),
        releaseDueDate = Option(version.getReleaseDueDate).map(BacklogProperty.DATE.format(_)),
        archived = false
      )
    }

  }

  object Categories {

    /**
     * Same merge rule as Versions: trimmed name match, local-only entries archived, order not
     * kept.
     */
    def apply(categories: Seq[com.nulabinc.backlog4j.Category], names: Seq[String]): String = {
      // The set compares whole case-class values. A local entry (archived = true) never equals a
      // Backlog entry (archived = false), so only repeats from the same source merge: two Backlog
      // categories both named "A" become one entry.
      val adds = mutable.Set.empty[BacklogIssueCategory]

      //ローカルのみ存在するカテゴリを追加
      names.filter(_.nonEmpty).filter(name => {
        // Trimmed comparison: local " Bug " is skipped when Backlog already has "Bug".
        !categories.exists(category => category.getName.trim == name.trim)
      }).map(getBacklogIssueCategory(_)).foreach(adds += _)

      //バックログのカテゴリを追加
      categories.map(getBacklogIssueCategory(_)).foreach(adds += _)

      // An empty names list with no Backlog categories still gives a wrapper with an empty list.
      BacklogIssueCategoriesWrapper(categories = adds.toSeq).toJson.prettyPrint
    }


    /**
     * A category known only locally is written as archived, with nothing but its untrimmed name.
     */
    private[this] def getBacklogIssueCategory(name: String) = {
      BacklogIssueCategory(
        name = name,
        archived = true
      )
    }

    /**
     * Categories read from Backlog are always written as active.
     */
    private[this] def getBacklogIssueCategory(category: com.nulabinc.backlog4j.Category) = {
      BacklogIssueCategory(
        name = category.getName,
        archived = false
      )
    }

  }

  object IssueTypes {

    /**
     * Same merge rule as Versions. Local-only types take BacklogProperty.ISSUE_TYPE_COLOR.
     */
    def apply(issueTypes: Seq[com.nulabinc.backlog4j.IssueType], names: Seq[String]): String = {
      // The set's equality includes color, so a local type and a Backlog type of the same name can
      // never merge.
      val adds = mutable.Set.empty[BacklogIssueType]

      //ローカルのみ存在する種別を追加
      names.filter(_.nonEmpty).filter(name => {
        // The names kept here are exactly those with no trimmed match among the Backlog issue
        // types.
        !issueTypes.exists(issueType => issueType.getName.trim == name.trim)
      }).map(getBacklogIssueType(_)).foreach(adds += _)

      //バックログの種別を追加
      issueTypes.map(getBacklogIssueType(_)).foreach(adds += _)

      // Output order is the set's iteration order, not the order of names or issueTypes.
      BacklogIssueTypesWrapper(issueTypes = adds.toSeq).toJson.prettyPrint
    }

    /**
     * Every local-only type gets the same configured color, whatever its name.
     */
    private[this] def getBacklogIssueType(name: String) = {
      BacklogIssueType(
        name = name,
        color = BacklogProperty.ISSUE_TYPE_COLOR.getStrValue,
        archived = true
      )
    }

    /**
     * The Backlog color enum is stored as its string value, and the entry is active.
     */
    private[this] def getBacklogIssueType(issueType: com.nulabinc.backlog4j.IssueType) = {
      BacklogIssueType(
        name = issueType.getName,
        color = issueType.getColor.getStrValue,
        archived = false
      )
    }

  }

  object CustomFields {

    /**
     * Same merge rule as Versions. Backlog fields also need issueTypes to turn applicable type ids
     * into names.
     */
    def apply(customFieldSettings: Seq[com.nulabinc.backlog4j.CustomFieldSetting],
              names: Seq[String],
              issueTypes: Seq[com.nulabinc.backlog4j.IssueType]): String = {
      // Settings are compared by every field, including the property, so two Backlog fields match
      // only if all their values are equal.
      val adds = mutable.Set.empty[BacklogCustomFieldSetting]

      //ローカルのみ存在するカスタムフィールドを追加
      names.filter(_.nonEmpty).filter(name => {
        // A local name is dropped when any Backlog field has the same trimmed name, whatever that
        // field's type.
        !customFieldSettings.exists(customFieldSetting => customFieldSetting.getName.trim == name.trim)
      }).map(getBacklogCustomFieldSetting(_)).foreach(adds += _)

      //バックログのカスタムフィールドを追加
      customFieldSettings.map(setting => getBacklogCustomFieldSetting(setting) _).map(_(issueTypes)).foreach(adds += _)

      // By this point each Backlog setting has gone through the curried converter: the setting is
      // applied first, then the shared issueTypes list.
      BacklogCustomFieldSettingsWrapper(customFields = adds.toSeq).toJson.prettyPrint
    }

    /**
     * A local-only field becomes an archived, optional Text field that applies to no issue type.
     */
    private[this] def getBacklogCustomFieldSetting(name: String) = {
      // The property's typeId matches fieldTypeId, so the placeholder is self-consistent as a Text
      // field.
      BacklogCustomFieldSetting(
        name = name,
        description = "",
        fieldTypeId = CustomField.FieldType.Text.getIntValue,
        required = false,
        applicableIssueTypes = Seq.empty,
        archived = true,
        property = BacklogCustomFieldTextProperty(typeId = CustomField.FieldType.Text.getIntValue)
      )
    }

    /**
     * Issue type ids with no match in issueTypes are dropped, not failed. Ids [1, 2, 9] with types
     * 1 and 2 known give two names.
     */
    private[this] def getBacklogCustomFieldSetting(setting: com.nulabinc.backlog4j.CustomFieldSetting)(issueTypes: Seq[com.nulabinc.backlog4j.IssueType]) = {
      // The Text property set here is only a placeholder with the setting's own type id. Each
      // branch of the match below replaces it through copy.
      val backlogCustomFieldSetting = BacklogCustomFieldSetting(
        name = setting.getName,
        description = setting.getDescription,
        fieldTypeId = setting.getFieldTypeId,
        required = setting.isRequired,
        applicableIssueTypes = setting.getApplicableIssueTypes().flatMap({ id =>
          // find returns the first issue type with that id, or None. flatMap then drops the None,
          // so unknown ids leave no gap in the list.
          issueTypes.find(_.getId == id)
        }).map(_.getName()),
        archived = false,
        property = BacklogCustomFieldTextProperty(typeId = setting.getFieldTypeId)
      )

      // Any field type outside these eight raises a MatchError.
      setting.getFieldType match {
        // Text and TextArea both produce a BacklogCustomFieldTextProperty, told apart only by
        // typeId.
        case CustomField.FieldType.Text => getBacklogCustomFieldTextSetting(backlogCustomFieldSetting, setting)
        case CustomField.FieldType.TextArea => getBacklogCustomFieldTextAreaSetting(backlogCustomFieldSetting, setting)
        case CustomField.FieldType.Numeric => getBacklogCustomFieldNumericSetting(backlogCustomFieldSetting, setting)
        case CustomField.FieldType.Date => getBacklogCustomFieldDateSetting(backlogCustomFieldSetting, setting)
        // The four list-like types all produce a BacklogCustomFieldMultipleProperty, and
        // allowInput is the only difference between them.
        case CustomField.FieldType.SingleList => getBacklogCustomFieldSingleListSetting(backlogCustomFieldSetting, setting)
        case CustomField.FieldType.MultipleList => getBacklogCustomFieldMultipleListSetting(backlogCustomFieldSetting, setting)
        case CustomField.FieldType.CheckBox => getBacklogCustomFieldCheckBoxSetting(backlogCustomFieldSetting, setting)
        case CustomField.FieldType.Radio => getBacklogCustomFieldRadioSetting(backlogCustomFieldSetting, setting)
      }
    }

    /**
     * Each type helper requires the setting's runtime class to agree with getFieldType and throws
     * RuntimeException otherwise.
     */
    private[this] def getBacklogCustomFieldTextSetting(backlogCustomFieldSetting: BacklogCustomFieldSetting, customFieldSetting: com.nulabinc.backlog4j.CustomFieldSetting) = {
      // The branch copies only the type id, so the result equals the placeholder built in the
      // caller.
      customFieldSetting match {
        case setting: TextCustomFieldSetting => {
          backlogCustomFieldSetting.copy(
            property = BacklogCustomFieldTextProperty(
              typeId = setting.getFieldTypeId
            )
          )
        }
        // The exception carries no message, so a mismatch shows up only as a bare RuntimeException
        // from this helper.
        case _ => throw new RuntimeException
      }
    }

    /**
     * Same handling as the Text helper, with the cast checked against TextAreaCustomFieldSetting.
     */
    private[this] def getBacklogCustomFieldTextAreaSetting(backlogCustomFieldSetting: BacklogCustomFieldSetting, customFieldSetting: com.nulabinc.backlog4j.CustomFieldSetting) = {
      customFieldSetting match {
        case setting: TextAreaCustomFieldSetting => {
          backlogCustomFieldSetting.copy(
            property = BacklogCustomFieldTextProperty(
              typeId = setting.getFieldTypeId
            )
          )
        }
        case _ => throw new RuntimeException
      }
    }

    /**
     * A null initial value, unit, min or max becomes None. Numbers are narrowed to Float, so an
     * initial value of 16777217 is written as 16777216.
     */
    private[this] def getBacklogCustomFieldNumericSetting(backlogCustomFieldSetting: BacklogCustomFieldSetting, customFieldSetting: com.nulabinc.backlog4j.CustomFieldSetting) = {
      customFieldSetting match {
        case setting: NumericCustomFieldSetting => {
          backlogCustomFieldSetting.copy(
            property = BacklogCustomFieldNumericProperty(
              typeId = setting.getFieldTypeId,
              defaultValue = Option(setting.getInitialValue()).map( _.floatValue ),
              unit = Option(setting.getUnit()),
              minValue = Option(setting.getMin()).map( _.floatValue ),
              maxValue = Option(setting.getMax()).map( _.floatValue )
            )
          )
        }
        // Reached when the field type says Numeric but the object is some other setting class.
        case _ => throw new RuntimeException
      }
    }

    /**
     * Produces a date property with an optional initial date plus optional min and max bounds.
     */
    private[this] def getBacklogCustomFieldDateSetting(backlogCustomFieldSetting: BacklogCustomFieldSetting, customFieldSetting: com.nulabinc.backlog4j.CustomFieldSetting) = {
      customFieldSetting match {
        case setting: DateCustomFieldSetting => {
          // A missing initial-date setting gives None for the whole initialDate, not an object
          // with empty members.
          val initialDate = Option(setting.getInitialDate()).map( initialDate => {
            BacklogCustomFieldInitialDate(
              `type` = initialDate.getId(),
              date = Option(initialDate.getDate()).map( BacklogProperty.DATE.format(_) ),
              shift = (setting.getInitialDate().getShift() == 0) match {
                // A shift of 0 is written as None, so a zero shift and a missing shift look the
                // same. A shift of -3 is written as Some(-3).
                case true => None
                case _ => Some(initialDate.getShift())
              }
            )
          })
          // Min and max use the same BacklogProperty.DATE format as the initial date, and a null
          // bound becomes None.
          backlogCustomFieldSetting.copy(
            property = BacklogCustomFieldDateProperty(
              typeId = setting.getFieldTypeId,
              initialDate = initialDate,
              min = Option(setting.getMin()).map( BacklogProperty.DATE.format(_) ),
              max = Option(setting.getMax()).map( BacklogProperty.DATE.format(_) )
            )
          )
        }
        // Thrown when a Date-typed setting is not a DateCustomFieldSetting.
        case _ => throw new RuntimeException
      }
    }

    /**
     * Items are reduced to their names, in the Java list's order. Their ids are not exported.
     */
    private[this] def getBacklogCustomFieldSingleListSetting(backlogCustomFieldSetting: BacklogCustomFieldSetting, customFieldSetting: com.nulabinc.backlog4j.CustomFieldSetting) = {
      customFieldSetting match {
        case setting: SingleListCustomFieldSetting => {
          // Single and multiple lists always write allowInput = false. Only check box and radio
          // read it from the setting.
          backlogCustomFieldSetting.copy(
            property = BacklogCustomFieldMultipleProperty(
              typeId = setting.getFieldTypeId,
              items = setting.getItems().asScala.map( _.getName() ),
              allowAddItem = setting.isAllowAddItem(),
              allowInput = false
            )
          )
        }
        // Thrown when a SingleList-typed setting is not a SingleListCustomFieldSetting.
        case _ => throw new RuntimeException
      }
    }

    /**
     * Identical to the single-list helper except for the class checked, so the JSON differs only
     * in typeId.
     */
    private[this] def getBacklogCustomFieldMultipleListSetting(backlogCustomFieldSetting: BacklogCustomFieldSetting, customFieldSetting: com.nulabinc.backlog4j.CustomFieldSetting) = {
      customFieldSetting match {
        case setting: MultipleListCustomFieldSetting => {
          backlogCustomFieldSetting.copy(
            property = BacklogCustomFieldMultipleProperty(
              typeId = setting.getFieldTypeId,
              items = setting.getItems().asScala.map( _.getName() ),
              allowAddItem = setting.isAllowAddItem(),
              allowInput = false
            )
          )
        }
        // Thrown when a MultipleList-typed setting is not a MultipleListCustomFieldSetting.
        case _ => throw new RuntimeException
      }
    }

    /**
     * Unlike the list helpers, this one copies allowInput from the setting itself.
     */
    private[this] def getBacklogCustomFieldCheckBoxSetting(backlogCustomFieldSetting: BacklogCustomFieldSetting, customFieldSetting: com.nulabinc.backlog4j.CustomFieldSetting) = {
      customFieldSetting match {
        case setting: CheckBoxCustomFieldSetting => {
          backlogCustomFieldSetting.copy(
            property = BacklogCustomFieldMultipleProperty(
              typeId = setting.getFieldTypeId,
              items = setting.getItems().asScala.map( _.getName() ),
              allowAddItem = setting.isAllowAddItem(),
              allowInput = setting.isAllowInput()
            )
          )
        }
        // Thrown when a CheckBox-typed setting is not a CheckBoxCustomFieldSetting.
        case _ => throw new RuntimeException
      }
    }

    /**
     * Same mapping as check box: item names, allowAddItem and allowInput all come from the
     * setting.
     */
    private[this] def getBacklogCustomFieldRadioSetting(backlogCustomFieldSetting: BacklogCustomFieldSetting, customFieldSetting: com.nulabinc.backlog4j.CustomFieldSetting) = {
      customFieldSetting match {
        case setting: RadioCustomFieldSetting => {
          backlogCustomFieldSetting.copy(
            property = BacklogCustomFieldMultipleProperty(
              typeId = setting.getFieldTypeId,
              items = setting.getItems().asScala.map( _.getName() ),
              allowAddItem = setting.isAllowAddItem(),
              allowInput = setting.isAllowInput()
            )
          )
        }
        // Thrown when a Radio-typed setting is not a RadioCustomFieldSetting, which ends the whole
        // CustomFields call.
        case _ => throw new RuntimeException
      }
    }

  }

}
