/*
 * Persistent key/value entity of type "ImportParameter": constructor fetches the instance that run
 * registered and stores both strings as properties of a new entity.
 */
package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ImportParameterImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ImportParameter";

  public ImportParameterImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * No check is made on key or value here; keys stay unique within a collection because
   * ImportParametersImpl.put updates an existing entry instead of creating a second one.
   */
  protected Entity _constructor(String key, String value, String _entityType_) {
    Entity entity_ = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity_, "key", key, String.class);
    PrimitiveAssociationSemantics.set(entity_, "value", value, String.class);
    return entity_;
  }

  public static Entity constructor(String key, String value) {
    return ((ImportParameterImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(key, value, __ENTITY_TYPE__);
  }
}
