package com.nulabinc.backlog.jt2b.converter

import java.time._
import java.time.format.DateTimeFormatter
import java.util.Date

import com.nulabinc.backlog.migration.common.utils.DateUtil

import scala.util.Try

/**
 * Jooto日時文字列の変換ユーティリティです。
 *
 * <p>日時値には複数のフォーマットが混在します。オフセット付きISO-8601、オフセット無しのローカル日時、
 * 日付のみの値を受理します。オフセットの無い値はシステムタイムゾーンの現地時刻として解釈します。
 * 解釈できない値は `None` となります。</p>
 */
object JootoDate {

  /** オフセット付きISO-8601として受理するフォーマット */
  private val OffsetFormats: Seq[DateTimeFormatter] = Seq(
    DateTimeFormatter.ISO_OFFSET_DATE_TIME,
    DateTimeFormatter.ISO_ZONED_DATE_TIME
  )

  /** スペース区切りのオフセット無し日時 */
  private val SpaceSeparated: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

  /**
   * 文字列を `Date` へ変換します。空文字・解釈不能な文字列は `None` を返します。
   * @param value 日時文字列
   */
  def parse(value: String): Option[Date] =
    trimmed(value).flatMap(instant).map(Date.from)

  /**
   * 文字列を `Date` へ変換します。
   * @param value 日時文字列
   */
  def parse(value: Option[String]): Option[Date] = value.flatMap(parse)

  /**
   * ISO-8601形式へ変換します。
   * @param value Jooto日時文字列
   */
  def isoFormat(value: Option[String]): Option[String] =
    parse(value).map(DateUtil.isoFormat)

  /**
   * `yyyy-MM-dd`（期限日の形式）へ変換します。
   * オフセット付きの値はそのオフセットでの日付、オフセットの無い値は記載どおりの日付として扱います。
   * @param value Jooto日時文字列
   */
  def dateFormat(value: Option[String]): Option[String] =
    value
      .flatMap(trimmed)
      .flatMap(calendarDate)
      .map(DateTimeFormatter.ISO_LOCAL_DATE.format)

  /**
   * 値を `Date` へ変換し、無い場合・解釈できない場合は現在日時を返します。
   * @param value Jooto日時文字列
   */
  def orNow(value: Option[String]): Date =
    // Missing or unparseable input yields the current time, so repeated calls return different
    // values.
    parse(value).getOrElse(new Date())

  /**
   * 値のうち最も新しい日時を返します。
   * @param values 候補の日時文字列
   */
  def latest(values: Seq[Option[String]]): Option[Date] = {
    val parsed = values.flatMap(parse)
    // maxBy throws on an empty collection, hence the guard. Unparseable entries are dropped before
    // it.
    if (parsed.isEmpty) None else Some(parsed.maxBy(_.getTime))
  }

  /**
   * 前後の空白を除きます。空になった場合は `None` を返します。
   * @param value 入力文字列
   */
  private def trimmed(value: String): Option[String] = Some(value.trim).filter(_.nonEmpty)

  /**
   * 文字列からインスタントを解決します。オフセット・ゾーン付き→オフセット無し日時→日付のみの順に
   * 解釈し、オフセットの無い各値はシステムタイムゾーンを適用します。
   * @param value 日時文字列
   */
  private def instant(value: String): Option[Instant] = {
    // Values without an offset take the system zone, so one string can give different instants on
    // differently configured hosts. A date-only value becomes midnight.
    offsetDateTime(value)
      .map(_.toInstant)
      .orElse(localDateTime(value).map(_.atZone(ZoneId.systemDefault).toInstant))
      .orElse(localDate(value).map(_.atStartOfDay(ZoneId.systemDefault).toInstant))
  }

  /**
   * 文字列からカレンダー日付を解決します。日時値はインスタントへ正規化した後の暦日ではなく、
   * 値自体のオフセットでの日付として読み出します。
   * @param value 日時文字列
   */
  private def calendarDate(value: String): Option[LocalDate] = {
    // Reads the date at the value's own offset, so "2024-01-31T23:30:00-05:00" gives 2024-01-31,
    // even though its UTC instant falls on 2024-02-01.
    offsetDateTime(value)
      .map(_.toLocalDate)
      .orElse(localDateTime(value).map(_.toLocalDate))
      .orElse(localDate(value))
  }

  /**
   * オフセット情報付きのISO-8601として解釈します。インスタント形式の値はUTCとして解釈します。
   * @param value 日時文字列
   */
  private def offsetDateTime(value: String): Option[OffsetDateTime] = {
    // The view stops at the first formatter that succeeds, and Instant.parse is tried only when
    // both fail.
    OffsetFormats.view
      .flatMap(format => Try(OffsetDateTime.parse(value, format)).toOption)
      .headOption
      .orElse(Try(Instant.parse(value)).toOption.map(_.atOffset(ZoneOffset.UTC)))
  }

  /**
   * オフセット無しの日時を解釈します。T区切りとスペース区切りの双方を受理します。
   * @param value 日時文字列
   */
  private def localDateTime(value: String): Option[LocalDateTime] =
    // The default parser needs a 'T' separator and the space pattern needs seconds, so "2024-01-31
    // 10:00" yields None.
    Try(LocalDateTime.parse(value)).toOption
      .orElse(Try(LocalDateTime.parse(value, SpaceSeparated)).toOption)

  /**
   * 日付のみの値を解釈します。
   * @param value 日付文字列
   */
  private def localDate(value: String): Option[LocalDate] = Try(LocalDate.parse(value)).toOption

}
