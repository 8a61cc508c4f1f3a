/*
 * Map-like view over the ImportParameter children aggregated under the "parameters" link of an
 * ImportParameters entity. get, put, remove and contains each locate the child by key with find
 * and then read, update, create or delete it; getMap copies every pair into a new HashMap. Because
 * put updates an existing child instead of adding one, keys written only through put stay unique.
 */
package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ImportParametersImpl extends BasePersistentClassImpl {
    private static String __ENTITY_TYPE__ = "ImportParameters";

    public ImportParametersImpl() {
    }

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }


    protected Entity _constructor(String _entityType_) {
        Entity entity_ = super._constructor(_entityType_);
        return entity_;
    }

    /**
     * Reads the value of the first child whose key matches.
     */
    public String get(final String key, final Entity entity_) {
        return (String) PrimitiveAssociationSemantics.get(((ImportParametersImpl) DnqUtils.getPersistentClassInstance(entity_, "ImportParameters")).find(key, entity_), "value", String.class, null);
    }

    /**
     * A key with no matching child is a no-op.
     */
    public void remove(final String key, final Entity entity_) {
        Entity parameter = ((ImportParametersImpl) DnqUtils.getPersistentClassInstance(entity_, "ImportParameters")).find(key, entity_);
        if (!EntityOperations.equals(parameter, null)) {
            EntityOperations.remove(parameter);
        }

    }

    /**
     * Behaves like Map.put: on an empty collection put("a","1") creates a child and returns null,
     * then put("a","2") overwrites its value and returns "1".
     */
    public String put(String key, String value, Entity entity_) {
        Entity parameter = ((ImportParametersImpl) DnqUtils.getPersistentClassInstance(entity_, "ImportParameters")).find(key, entity_);
        if (EntityOperations.equals(parameter, null)) {
            AggregationAssociationSemantics.createOneToMany(entity_, "parameters", "parent", ImportParameterImpl.constructor(key, value));
            return null;
        } else {
            String previousValue = (String) PrimitiveAssociationSemantics.get(parameter, "value", String.class, null);
            PrimitiveAssociationSemantics.set(parameter, "value", value, String.class);
            return previousValue;
        }
    }

    public boolean contains(final String key, final Entity entity_) {
        return !EntityOperations.equals(((ImportParametersImpl) DnqUtils.getPersistentClassInstance(entity_, "ImportParameters")).find(key, entity_), null);
    }

    /**
     * Clears the whole "parameters" association in one call instead of removing children one by
     * one.
     */
    public void clear(Entity entity_) {
        AggregationAssociationSemantics.clearOneToMany(entity_, "parameters");
    }

    /**
     * If two children share a key, the one visited last wins in the returned map; changes to the
     * returned map are not written back to the entities.
     */
    public Map<String, String> getMap(Entity entity_) {
        final Map<String, String> ret = MapSequence.fromMap(new HashMap<String, String>());
        Sequence.fromIterable(AssociationSemantics.getToMany(entity_, "parameters")).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                MapSequence.fromMap(ret).put(PrimitiveAssociationSemantics.get(it, "key", String.class, null), PrimitiveAssociationSemantics.get(it, "value", String.class, null));
            }
        });

        return ret;
    }

    /**
     * Queries the children for an equal key and returns the first match, or null when there is
     * none, which every caller treats as an absent key.
     */
    private Entity find(final String key, final Entity entity_) {
        return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity_, "parameters"), "ImportParameter", new PropertyEqual("key", key)));
    }

    public static Entity constructor() {
        return ((ImportParametersImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }
}
