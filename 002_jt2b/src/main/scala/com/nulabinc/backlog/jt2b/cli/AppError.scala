package com.nulabinc.backlog.jt2b.cli

import com.nulabinc.backlog.jt2b.jooto.client.JootoApiError
import com.nulabinc.backlog.jt2b.mapping.StatusBudget
import com.nulabinc.backlog.migration.common.errors.MappingFileError

/**
  * Application errors for Jooto migration CLI
  */
sealed trait AppError

/**
 * Holds every validation message, so several parameter problems can be reported together.
 */
case class ValidateParamError(errors: Seq[String]) extends AppError

case class MappingError(inner: MappingFileError) extends AppError

case class JootoError(inner: JootoApiError) extends AppError

/**
 * Wraps any Throwable as an error value.
 */
case class UnknownError(ex: Throwable) extends AppError

/**
  * Jooto statuses to be created exceed the custom status limit.
  * See [[StatusBudget]] for the budgeting rules.
  */
case class StatusLimitError(plan: StatusBudget.Plan) extends AppError

/**
  * The person at the console did not confirm.
  */
case object ConfirmationCanceled extends AppError
