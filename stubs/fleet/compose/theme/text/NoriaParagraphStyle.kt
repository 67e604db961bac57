// Stand-in for the host theme's paragraph styles.
package fleet.compose.theme.text

class NoriaParagraphStyle(val maxLines: Int) {
  companion object {
    val oneLine = NoriaParagraphStyle(1)
    val multiline = NoriaParagraphStyle(Int.MAX_VALUE)
  }
}
