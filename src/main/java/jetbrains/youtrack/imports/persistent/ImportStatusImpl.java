/*
 * Persistent status record of an import, whose properties are set and read by key.
 */
package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ImportStatusImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ImportStatus";

  public ImportStatusImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity_ = super._constructor(_entityType_);
    // The start time is stamped at creation; ImportImpl overwrites it each time the import enters
    // STARTED and adds finish when it enters FINISHED.
    PrimitiveAssociationSemantics.set(entity_, "start", System.currentTimeMillis());
    return entity_;
  }

  public void set(final String key, final Comparable value, Entity entity_) {
      PrimitiveAssociationSemantics.set(entity_, key, value);

  }

  /**
   * The property is read with a String type hint and the result is cast to Comparable.
   */
  public Comparable get(final String key, Entity entity_) {
    return (Comparable) PrimitiveAssociationSemantics.get(entity_, key, String.class, null);
  }

  public static Entity constructor() {
    return ((ImportStatusImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
