// Stand-in for the host's plugin bundle types.
package fleet.bundles

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PluginName(val name: String)

@Serializable
@JvmInline
value class PluginVersion(val presentableText: String)

data class PluginSet(val plugins: Set<PluginName>)

@Serializable
data class PluginDescriptor(val id: PluginName, val version: PluginVersion, val presentableName: String, val description: String? = null)
