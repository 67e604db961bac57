// Stand-in for the host's workspace root entity.
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress

class SharedWorkspaceRootEntity(val dirAddress: FileAddress) : Entity()
