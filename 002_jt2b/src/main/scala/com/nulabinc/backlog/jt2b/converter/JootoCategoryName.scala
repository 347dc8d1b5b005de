package com.nulabinc.backlog.jt2b.converter

import com.osinka.i18n.{Lang, Messages}

/**
 * Jootoの既定の分類名(デフォルト分類)を解決するコンバータです。
 *
 * <p>デフォルト分類は `"t."+キー` という定数で表されるため、メッセージリソースから表示名を引きます。
 * アーカイブ分類も同様に表示名へ解決します。未知のキーは変換せず原文のまま返します。
 * </p>
 */
object JootoCategoryName {

  /** デフォルト分類キーの接頭辞 */
  private val Prefix = "t."

  /** 翻訳対象とするデフォルト分類キー */
  private val Keys = Set("pending", "waiting", "attachment", "confirm", "memo", "low", "medium", "high")
    .map(Prefix + _)

  /**
   * 表示名が Jooto 既定の分類であれば指定言語の表示名へ解決し、そうでなければ原文のまま返します。
   * @param name Jooto上のラベル名
   * @param lang 表示言語
   */
  def resolve(name: String)(implicit lang: Lang): String = name match {
    // The archived name is matched first, ahead of the default-key set.
    case RawJooto.ArchivedCategoryName => Messages("jooto.category.archived")
    // For example, "t.high" looks up "jooto.category.default.high"; names outside the eight keys
    // come back unchanged.
    case key if Keys.contains(key)     => Messages("jooto.category.default." + key.drop(Prefix.length))
    case other                         => other
  }

  /**
   * Jooto既定の接頭辞を持つキーのうち翻訳対象に無いものかを判定します。
   * @param name Jooto上のラベル名
   */
  def isUnknownDefault(name: String): Boolean =
    // True for "t.other" but false for "t.memo" and for names without the prefix.
    name.startsWith(Prefix) && !Keys.contains(name)

}
