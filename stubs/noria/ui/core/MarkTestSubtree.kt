// Stand-in for the host UI framework's test marker: a test tag.
package noria.ui.core

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun markTestSubtree(name: String, body: @Composable () -> Unit) = Box(Modifier.testTag(name)) { body() }
