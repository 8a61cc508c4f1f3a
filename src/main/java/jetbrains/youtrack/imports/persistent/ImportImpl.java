/*
 * Persistent state machine for an import entity, whose current state is one of the ImportStateImpl
 * constants held in the "__state__" link. constructor builds the entity with new params and status
 * children and the UNDEFINED state; start, stop, finish and failure then move it between states
 * and run the entry step of the new state. Entering STARTED stamps status.start, flushes the
 * session and calls doStart; entering STOPPED flushes and calls doStop; entering FINISHED stamps
 * status.finish. doStart and doStop throw in this class, so entering STARTED or STOPPED only
 * completes through a registered override.
 */
package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ImportImpl extends BasePersistentClassImpl {
  /**
   * Entity type name under which run registers this instance and under which constructor looks it
   * up.
   */
  private static String __ENTITY_TYPE__ = "Import";

  public ImportImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The children and the initial state are attached at creation, so params, status and __state__
   * are all present right after construction.
   */
  protected Entity _constructor(String _entityType_) {
    Entity entity_ = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity_, "params", ImportParametersImpl.constructor());
    DirectedAssociationSemantics.setToOne(entity_, "status", ImportStatusImpl.constructor());
    DirectedAssociationSemantics.setToOne(entity_, "__state__", ImportStateImpl.UNDEFINED.get());
    return entity_;
  }

  /**
   * UNDEFINED, FAILED, STOPPED and FINISHED all move to STARTED and run the entry step, so a
   * finished, failed or stopped import can be started again; calling start while already STARTED
   * changes nothing.
   */
  public void start(Entity entity_) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.UNDEFINED.get())) {
      DirectedAssociationSemantics.setToOne(entity_, "__state__", ImportStateImpl.STARTED.get());
      this.STARTED_enter(entity_);
    } else if (!EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.STARTED.get())) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.FAILED.get())) {
        DirectedAssociationSemantics.setToOne(entity_, "__state__", ImportStateImpl.STARTED.get());
        this.STARTED_enter(entity_);
      } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.STOPPED.get())) {
        DirectedAssociationSemantics.setToOne(entity_, "__state__", ImportStateImpl.STARTED.get());
        this.STARTED_enter(entity_);
      } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.FINISHED.get())) {
        DirectedAssociationSemantics.setToOne(entity_, "__state__", ImportStateImpl.STARTED.get());
        this.STARTED_enter(entity_);
      }

    }
  }

  /**
   * STARTED, FAILED and FINISHED move to STOPPED and call doStop; UNDEFINED and STOPPED are left
   * unchanged.
   */
  public void stop(Entity entity_) {
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.UNDEFINED.get())) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.STARTED.get())) {
        DirectedAssociationSemantics.setToOne(entity_, "__state__", ImportStateImpl.STOPPED.get());
        this.STOPPED_enter(entity_);
      } else if (EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.FAILED.get())) {
        DirectedAssociationSemantics.setToOne(entity_, "__state__", ImportStateImpl.STOPPED.get());
        this.STOPPED_enter(entity_);
      } else if (!EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.STOPPED.get())) {
        if (EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.FINISHED.get())) {
          DirectedAssociationSemantics.setToOne(entity_, "__state__", ImportStateImpl.STOPPED.get());
          this.STOPPED_enter(entity_);
        }

      }
    }
  }

  /**
   * Only STARTED moves to FINISHED; in every other state the branches only compare and leave the
   * state unchanged.
   */
  public void finish(Entity entity_) {
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.UNDEFINED.get())) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.STARTED.get())) {
        DirectedAssociationSemantics.setToOne(entity_, "__state__", ImportStateImpl.FINISHED.get());
        this.FINISHED_enter(entity_);
      } else {
        if (!EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.FAILED.get()) && !EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.STOPPED.get())) {
          EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.FINISHED.get());
        }

      }
    }
  }

  /**
   * Only STARTED moves to FAILED, and no entry step runs on that move, so no timestamp is written
   * and no hook is called.
   */
  public void failure(Entity entity_) {
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.UNDEFINED.get())) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.STARTED.get())) {
        DirectedAssociationSemantics.setToOne(entity_, "__state__", ImportStateImpl.FAILED.get());
      } else if (!EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.FAILED.get()) && !EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.STOPPED.get()) && !EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), ImportStateImpl.FINISHED.get())) {
        ;
      }
    }
  }

  /**
   * The null check only decides which exception is thrown: NullPointerException for a null entity,
   * UnsupportedOperationException otherwise.
   */
  protected void doStart(Entity entity_) {
    if (EntityOperations.equals(entity_, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  protected void doStop(Entity entity_) {
    if (EntityOperations.equals(entity_, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  /**
   * The state link is already set when this runs, so the flush writes the new state together with
   * the start time before doStart is called.
   */
  private void STARTED_enter(Entity entity_) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(entity_, "status"), "start", System.currentTimeMillis());
    DnqUtils.getCurrentTransientSession().flush();
    this.doStart(entity_);
  }

  private void STOPPED_enter(Entity entity_) {
    DnqUtils.getCurrentTransientSession().flush();
    this.doStop(entity_);
  }

  /**
   * Unlike the other entry steps, this one neither flushes nor calls a hook.
   */
  private void FINISHED_enter(Entity entity_) {
    PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(entity_, "status"), "finish", System.currentTimeMillis());
  }

  public boolean isInState(Entity state, Entity entity_) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity_, "__state__"), state)) {
      return true;
    }

    return false;
  }

  public Entity _state(Entity entity_) {
    return AssociationSemantics.getToOne(entity_, "__state__");
  }

  /**
   * Fetches the instance that run registered for "Import" and lets it build the entity, so a
   * registered subclass decides how doStart and doStop behave.
   */
  public static Entity constructor() {
    return ((ImportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
