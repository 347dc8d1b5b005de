/*
 * Stand-in for the Backlog client library's Project type, which no registry serves: only the
 * colour constants this project names. The values are the colours Backlog offers for custom
 * statuses and issue types.
 */
package com.nulabinc.backlog4j

object Project {

  final class CustomStatusColor private (strValue: String) {
    def getStrValue: String = strValue
  }

  object CustomStatusColor {
    val Color1 = new CustomStatusColor("#ea2c00")
    val Color2 = new CustomStatusColor("#e87758")
    val Color3 = new CustomStatusColor("#e07b9a")
    val Color4 = new CustomStatusColor("#868cb7")
    val Color5 = new CustomStatusColor("#3b9dbd")
    val Color6 = new CustomStatusColor("#4caf93")
    val Color7 = new CustomStatusColor("#b0be3c")
    val Color8 = new CustomStatusColor("#eda62a")
    val Color9 = new CustomStatusColor("#f42858")
    val Color10 = new CustomStatusColor("#393939")

    def values(): Array[CustomStatusColor] =
      Array(Color1, Color2, Color3, Color4, Color5, Color6, Color7, Color8, Color9, Color10)
  }

  final class IssueTypeColor private (strValue: String) {
    def getStrValue: String = strValue
  }

  object IssueTypeColor {
    val Color7 = new IssueTypeColor("#7ea800")
  }
}
