// Stand-in for the host's file address.
package fleet.api

data class FileAddress(val path: String)
