// Stand-in for the host's file size formatter.
package fleet.util

fun formatFileSize(size: Long): String {
  var value = size.toDouble()
  var unit = 0
  while (value >= 1024 && unit < 3) {
    value /= 1024
    unit++
  }
  return if (unit == 0) "$size B" else String.format("%.1f %s", value, listOf("", "KB", "MB", "GB")[unit])
}
