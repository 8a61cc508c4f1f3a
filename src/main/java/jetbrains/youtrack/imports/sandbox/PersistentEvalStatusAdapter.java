/*
 * Maps the scripting EvaluationStatus callbacks onto two persistent entities: the import entity
 * receives the failure and finish transitions, while the status entity stores keyed output values.
 * Each call looks up the entity's persistent class instance by its name and delegates to it,
 * passing the entity itself back in.
 */
package jetbrains.youtrack.imports.sandbox;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.imports.persistent.ImportImpl;
import jetbrains.youtrack.imports.persistent.ImportStatusImpl;
import jetbrains.youtrack.scripts.persistence.EvaluationStatus;

public class PersistentEvalStatusAdapter implements EvaluationStatus {
    private Entity imp;
    private Entity status;

    public PersistentEvalStatusAdapter(Entity imp, Entity status) {
        this.imp = imp;
        this.status = status;
    }

    @Override
    public void failed() {
        ((ImportImpl)DnqUtils.getPersistentClassInstance(imp, "Import")).failure(imp);
    }

    @Override
    public void finished() {
        ((ImportImpl)DnqUtils.getPersistentClassInstance(imp, "Import")).finish(imp);
    }

    public Object getOutput(String key) {
        return ((ImportStatusImpl)DnqUtils.getPersistentClassInstance(status, "ImportStatus")).get(key, status);
    }

    /**
     * Values must be Comparable, since the cast throws ClassCastException for anything else.
     */
    @Override
    public void setOutput(String key, Object value) {
        ((ImportStatusImpl)DnqUtils.getPersistentClassInstance(status, "ImportStatus")).set(key, (Comparable)value, status);
    }
}
