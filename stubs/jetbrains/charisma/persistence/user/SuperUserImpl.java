// Stand-in for the host's legacy class of super users (users with every permission, such as the import user).
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;

public class SuperUserImpl extends BasePersistentClassImpl {
  /** A new super user entity, registered from the start. */
  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "registered", true, Boolean.class);
    return entity;
  }

  public boolean isSystem(Entity entity) {
    return false;
  }
}
