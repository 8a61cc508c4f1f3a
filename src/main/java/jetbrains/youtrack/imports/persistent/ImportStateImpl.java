/*
 * Persistent enumeration of import states used by ImportImpl for its "__state__" link. Five
 * EnumConst constants share one container that lists them, and run registers both the class
 * instance and that container under "ImportState".
 */
package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ImportStateImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ImportState";
  /**
   * getAll lists the constants in the order UNDEFINED, STARTED, FAILED, STOPPED, FINISHED; the
   * enum refers to no other enums and has no static variables to initialise.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{UNDEFINED, STARTED, FAILED, STOPPED, FINISHED};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[0];
    }

    public void initStaticVariables() {
    }
  };
  /**
   * Each constant's update calls updateConstructor, which is empty, so updating a constant entity
   * sets no extra properties.
   */
  public static final EnumConst UNDEFINED = new EnumConst("UNDEFINED", "ImportState", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor(it);
    }
  };
  public static final EnumConst STARTED = new EnumConst("STARTED", "ImportState", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor(it);
    }
  };
  public static final EnumConst FAILED = new EnumConst("FAILED", "ImportState", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor(it);
    }
  };
  public static final EnumConst STOPPED = new EnumConst("STOPPED", "ImportState", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor(it);
    }
  };
  public static final EnumConst FINISHED = new EnumConst("FINISHED", "ImportState", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor(it);
    }
  };
  private static final String __CLASS_SIMPLE_NAME__ = "ImportState";

  public ImportStateImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * The superclass result is discarded; the display name is the value of the __ENUM_CONST_NAME__
   * property.
   */
  public String getDisplayName(Entity entity_) {
    super.getDisplayName(entity_);
    return (String) PrimitiveAssociationSemantics.get(entity_, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(final Entity entity_) {
  }
}
