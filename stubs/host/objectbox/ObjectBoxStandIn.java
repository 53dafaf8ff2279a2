/*
 * Every native handle the ObjectBox Java classes pass around is a key into one shared map from
 * longs to plain Java objects: stores, transactions, cursors and queries. A store binds to a
 * DbFile by its directory path, so reopening the same path sees the same data. A write transaction
 * takes that file's one-permit semaphore and edits a copy of the committed data, which commit
 * swaps in whole; read transactions share the committed snapshot, and renew points them at the
 * latest one. Cursors read and write rows of their transaction's data, and queries filter those
 * rows with predicates the builder collects and copies at build.
 */
package objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.config.FlatStoreOptions;
import io.objectbox.converter.PropertyConverter;
import io.objectbox.exception.NonUniqueResultException;
import io.objectbox.exception.UniqueViolationException;
import io.objectbox.internal.NativeLibraryLoader;
import io.objectbox.model.Model;
import io.objectbox.model.ModelEntity;
import io.objectbox.model.ModelProperty;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;
import io.objectbox.relation.ToOne;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for ObjectBox's native engine (the objectbox-jni library of io.objectbox:objectbox-linux),
 * which is served for Linux x86-64 only. Robolectric shadows of the io.objectbox native methods that
 * the app's use of ObjectBox reaches: stores, transactions, cursors (put, get, remove, count, ToOne
 * backlinks) and the query conditions the app builds. Objects live in memory, per store directory,
 * for the life of the JVM. host.AppTestRunner installs it where the native library is not served,
 * or with -Dobjectbox.standin=true.
 */
public final class ObjectBoxStandIn {

    public static final Class<?>[] SHADOWS = {ShadowLoader.class, ShadowStore.class, ShadowTx.class,
            ShadowCursor.class, ShadowQueryBuilder.class, ShadowQuery.class};

    private static final Map<String, DbFile> FILES = new ConcurrentHashMap<>();
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private ObjectBoxStandIn() {
    }

    private static long handle(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    private static <T> T of(long handle) {
        return (T) HANDLES.get(handle);
    }

    /** Rows by entity id and object id; a row maps property ids to values and is never changed in place. */
    private static final class Data {
        final Map<Integer, TreeMap<Long, Map<Integer, Object>>> tables = new ConcurrentHashMap<>();

        TreeMap<Long, Map<Integer, Object>> table(int entityId) {
            return tables.computeIfAbsent(entityId, id -> new TreeMap<>());
        }

        Data copy() {
            Data copy = new Data();
            tables.forEach((id, rows) -> copy.tables.put(id, new TreeMap<>(rows)));
            return copy;
        }
    }

    /**
     * What the database files hold: the committed data, the id sequences (outside transactions, so an
     * id taken by a failed put is not given again) and the lock that lets one write transaction run.
     */
    private static final class DbFile {
        volatile Data committed = new Data();
        final Map<Integer, AtomicLong> lastIds = new ConcurrentHashMap<>();
        final Semaphore writer = new Semaphore(1);
    }

    private record Prop(int id, String name, int type, long flags, String virtualTarget) {
    }

    private static final class Entity {
        final int id;
        final List<Prop> props = new ArrayList<>();
        final Map<String, PropertyConverter<Object, Object>> converters = new HashMap<>();
        Class<?> type;

        Entity(int id) {
            this.id = id;
        }
    }

    private record Store(DbFile file, Map<String, Entity> entities) {
        Entity entity(int id) {
            return entities.values().stream().filter(e -> e.id == id).findFirst().orElseThrow();
        }
    }

    private static final class Tx {
        final Store store;
        final DbFile file;
        final boolean write;
        final Thread owner = Thread.currentThread();
        Data data;
        boolean recycled;
        boolean holdsWriter;

        Tx(Store store, boolean write) {
            this.store = store;
            file = store.file;
            this.write = write;
            if (write) {
                file.writer.acquireUninterruptibly();
                holdsWriter = true;
                data = file.committed.copy();
            } else {
                data = file.committed;
            }
        }

        void end(boolean commit) {
            if (holdsWriter) {
                if (commit) file.committed = data;
                holdsWriter = false;
                file.writer.release();
            }
        }
    }

    private static final class CursorState {
        final Tx tx;
        final Entity entity;
        Object boxStore;

        CursorState(Tx tx, Entity entity) {
            this.tx = tx;
            this.entity = entity;
        }

        TreeMap<Long, Map<Integer, Object>> rows() {
            return tx.data.table(entity.id);
        }

        /** Builds the object as the native library does: no-arg constructor, then each property's field by name. */
        Object read(long id, Map<Integer, Object> row) {
            try {
                Object object = entity.type.getDeclaredConstructor().newInstance();
                for (Prop prop : entity.props) {
                    Object value = (prop.flags & PropertyFlags.ID) != 0 ? (Object) id : row.get(prop.id);
                    if (prop.type == PropertyType.Bool && value != null) value = (Long) value != 0;
                    PropertyConverter<Object, Object> converter = entity.converters.get(prop.name);
                    if (converter != null) value = converter.convertToEntityProperty(value);
                    if (prop.virtualTarget != null) {
                        ((ToOne<?>) field(prop.virtualTarget).get(object)).setTargetId(value == null ? 0 : (Long) value);
                        continue;
                    }
                    Field field = field(prop.name);
                    if (value != null || !field.getType().isPrimitive()) field.set(object, value);
                }
                Field boxStoreField = field("__boxStore");
                if (boxStoreField != null) boxStoreField.set(object, boxStore);
                return object;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot build " + entity.type, e);
            }
        }

        private Field field(String name) {
            for (Field field : entity.type.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
            return null;
        }

        long put(long key, Object... idValuePairs) {
            Map<Integer, Object> row = new HashMap<>();
            for (int i = 0; i < idValuePairs.length; i += 2) {
                int propertyId = (Integer) idValuePairs[i];
                if (propertyId != 0) row.put(propertyId, idValuePairs[i + 1]);
            }
            TreeMap<Long, Map<Integer, Object>> rows = rows();
            AtomicLong lastId = tx.file.lastIds.computeIfAbsent(entity.id, e -> new AtomicLong());
            long id = key != 0 ? key : lastId.incrementAndGet();
            lastId.accumulateAndGet(id, Math::max);
            for (Prop prop : entity.props) {
                Object value = row.get(prop.id);
                if ((prop.flags & PropertyFlags.UNIQUE) == 0 || value == null) continue;
                for (Map.Entry<Long, Map<Integer, Object>> other : rows.entrySet()) {
                    if (other.getKey() != id && value.equals(other.getValue().get(prop.id))) {
                        throw new UniqueViolationException("Unique constraint for " + entity.type.getSimpleName() + "."
                                + prop.name + " would be violated by putting value " + value);
                    }
                }
            }
            rows.put(id, row);
            return id;
        }
    }

    private record QueryState(Entity entity, List<Predicate<Map<Integer, Object>>> conditions) {
        List<Long> ids(CursorState cursor) {
            List<Long> ids = new ArrayList<>();
            cursor.rows().forEach((id, row) -> {
                if (conditions.stream().allMatch(condition -> condition.test(row))) ids.add(id);
            });
            return ids;
        }

        List<Object> find(CursorState cursor) {
            List<Object> found = new ArrayList<>();
            for (long id : ids(cursor)) found.add(cursor.read(id, cursor.rows().get(id)));
            return found;
        }
    }

    /** The native library is not loaded: the shadows below take its place. */
    @Implements(NativeLibraryLoader.class)
    public static class ShadowLoader {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    @Implements(BoxStore.class)
    public static class ShadowStore {
        @Implementation
        protected static long nativeCreateWithFlatOptions(byte[] options, byte[] model) {
            String directory = FlatStoreOptions.getRootAsFlatStoreOptions(ByteBuffer.wrap(options)).directoryPath();
            Model flatModel = Model.getRootAsModel(ByteBuffer.wrap(model));
            Map<String, Entity> entities = new HashMap<>();
            for (int i = 0; i < flatModel.entitiesLength(); i++) {
                ModelEntity flatEntity = flatModel.entities(i);
                Entity entity = new Entity((int) flatEntity.id().id());
                for (int j = 0; j < flatEntity.propertiesLength(); j++) {
                    ModelProperty p = flatEntity.properties(j);
                    entity.props.add(new Prop((int) p.id().id(), p.name(), p.type(), p.flags(), p.virtualTarget()));
                }
                entities.put(flatEntity.name(), entity);
            }
            return handle(new Store(FILES.computeIfAbsent(directory, d -> new DbFile()), entities));
        }

        @Implementation
        protected static int nativeRegisterEntityClass(long store, String entityName, Class<?> entityClass) {
            Entity entity = ObjectBoxStandIn.<Store>of(store).entities.get(entityName);
            entity.type = entityClass;
            return entity.id;
        }

        @Implementation
        @SuppressWarnings("unchecked")
        protected static void nativeRegisterCustomType(long store, int entityId, int propertyId, String propertyName,
                                                       Class<? extends PropertyConverter> converterClass, Class<?> customType) {
            try {
                ObjectBoxStandIn.<Store>of(store).entity(entityId).converters.put(propertyName,
                        converterClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + converterClass, e);
            }
        }

        @Implementation
        protected static long nativeBeginTx(long store) {
            return handle(new Tx(of(store), true));
        }

        @Implementation
        protected static long nativeBeginReadTx(long store) {
            return handle(new Tx(of(store), false));
        }

        @Implementation
        protected static void nativeDelete(long store) {
            HANDLES.remove(store);
        }

        @Implementation
        protected static boolean nativeRemoveDbFiles(String directory, boolean removeDir) {
            // Only the in-memory data is dropped and no database files are deleted on disk,
            // whereas the native library deletes its database files; File.delete then removes the
            // directory only if it is already empty.
            FILES.remove(directory);
            File dir = new File(directory);
            return !removeDir || !dir.exists() || dir.delete();
        }
    }

    @Implements(Transaction.class)
    public static class ShadowTx {
        @Implementation
        protected boolean nativeIsReadOnly(long tx) {
            return !ObjectBoxStandIn.<Tx>of(tx).write;
        }

        @Implementation
        protected boolean nativeIsOwnerThread(long tx) {
            return ObjectBoxStandIn.<Tx>of(tx).owner == Thread.currentThread();
        }

        @Implementation
        protected boolean nativeIsActive(long tx) {
            Tx state = of(tx);
            return state.write ? state.holdsWriter : !state.recycled;
        }

        @Implementation
        protected boolean nativeIsRecycled(long tx) {
            return ObjectBoxStandIn.<Tx>of(tx).recycled;
        }

        @Implementation
        protected int[] nativeCommit(long tx) {
            // Returns null, where the native library returns the ids of the entity types the
            // commit changed.
            ObjectBoxStandIn.<Tx>of(tx).end(true);
            return null;
        }

        @Implementation
        protected void nativeAbort(long tx) {
            ObjectBoxStandIn.<Tx>of(tx).end(false);
        }

        @Implementation
        protected void nativeRecycle(long tx) {
            ObjectBoxStandIn.<Tx>of(tx).recycled = true;
        }

        @Implementation
        protected void nativeRenew(long tx) {
            Tx state = of(tx);
            state.recycled = false;
            state.data = state.file.committed;
        }

        @Implementation
        protected void nativeDestroy(long tx) {
            Tx state = (Tx) HANDLES.remove(tx);
            if (state != null) state.end(false);
        }

        @Implementation
        protected long nativeCreateCursor(long tx, String entityName, Class<?> entityClass) {
            Tx state = of(tx);
            return handle(new CursorState(state, state.store.entities.get(entityName)));
        }
    }

    @Implements(Cursor.class)
    public static class ShadowCursor {
        @Implementation
        protected void nativeSetBoxStoreForEntities(long cursor, Object boxStore) {
            ObjectBoxStandIn.<CursorState>of(cursor).boxStore = boxStore;
        }

        @Implementation
        protected int nativePropertyId(long cursor, String propertyName) {
            return ObjectBoxStandIn.<CursorState>of(cursor).entity.props.stream()
                    .filter(p -> p.name.equals(propertyName)).mapToInt(Prop::id).findFirst().orElse(0);
        }

        @Implementation
        protected void nativeDestroy(long cursor) {
            HANDLES.remove(cursor);
        }

        @Implementation
        protected long nativeGetCursorFor(long cursor, int entityId) {
            CursorState state = of(cursor);
            return handle(new CursorState(state.tx, state.tx.store.entity(entityId)));
        }

        @Implementation
        protected static Object nativeGetEntity(long cursor, long key) {
            CursorState state = of(cursor);
            Map<Integer, Object> row = state.rows().get(key);
            return row == null ? null : state.read(key, row);
        }

        @Implementation
        protected static boolean nativeDeleteEntity(long cursor, long key) {
            return ObjectBoxStandIn.<CursorState>of(cursor).rows().remove(key) != null;
        }

        @Implementation
        protected void nativeDeleteAll(long cursor) {
            ObjectBoxStandIn.<CursorState>of(cursor).rows().clear();
        }

        @Implementation
        protected long nativeCount(long cursor, long maxCountOrZero) {
            int count = ObjectBoxStandIn.<CursorState>of(cursor).rows().size();
            return maxCountOrZero > 0 ? Math.min(count, maxCountOrZero) : count;
        }

        /** Objects of this cursor's entity whose to-one property propertyId points at key. */
        @Implementation
        protected List<Object> nativeGetBacklinkEntities(long cursor, int entityId, int propertyId, long key) {
            CursorState state = of(cursor);
            return new QueryState(state.entity, List.of(row -> Objects.equals(row.get(propertyId), key))).find(state);
        }

        @Implementation
        protected static long collect313311(long cursor, long keyIfComplete, int flags,
                                            int idStr1, String valueStr1, int idStr2, String valueStr2,
                                            int idStr3, String valueStr3, int idBA1, byte[] valueBA1,
                                            int idLong1, long valueLong1, int idLong2, long valueLong2,
                                            int idLong3, long valueLong3,
                                            int idInt1, int valueInt1, int idInt2, int valueInt2,
                                            int idInt3, int valueInt3,
                                            int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
            return ObjectBoxStandIn.<CursorState>of(cursor).put(keyIfComplete,
                    idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3, idBA1, valueBA1,
                    idLong1, valueLong1, idLong2, valueLong2, idLong3, valueLong3,
                    idInt1, (long) valueInt1, idInt2, (long) valueInt2, idInt3, (long) valueInt3,
                    idFloat1, (double) valueFloat1, idDouble1, valueDouble1);
        }
    }

    /** Conditions are joined with "and", as the app chains them. */
    @Implements(QueryBuilder.class)
    public static class ShadowQueryBuilder {
        @Implementation
        protected long nativeCreate(long storeHandle, String entityName) {
            return handle(new QueryState(ObjectBoxStandIn.<Store>of(storeHandle).entities.get(entityName), new ArrayList<>()));
        }

        @Implementation
        protected void nativeDestroy(long handle) {
            HANDLES.remove(handle);
        }

        @Implementation
        protected long nativeBuild(long handle) {
            QueryState builder = of(handle);
            return ObjectBoxStandIn.handle(new QueryState(builder.entity, new ArrayList<>(builder.conditions)));
        }

        private static long add(long handle, Predicate<Map<Integer, Object>> condition) {
            List<Predicate<Map<Integer, Object>>> conditions = ObjectBoxStandIn.<QueryState>of(handle).conditions;
            conditions.add(condition);
            return conditions.size();
        }

        @Implementation
        protected long nativeEqual(long handle, int propertyId, long value) {
            return add(handle, row -> Objects.equals(row.get(propertyId), value));
        }

        @Implementation
        protected long nativeLess(long handle, int propertyId, long value, boolean withEqual) {
            return add(handle, row -> row.get(propertyId) instanceof Long v && (withEqual ? v <= value : v < value));
        }

        @Implementation
        protected long nativeEqual(long handle, int propertyId, String value, boolean caseSensitive) {
            return add(handle, row -> row.get(propertyId) instanceof String v
                    && (caseSensitive ? v.equals(value) : v.equalsIgnoreCase(value)));
        }

        @Implementation
        protected long nativeIn(long handle, int propertyId, String[] values, boolean caseSensitive) {
            return add(handle, row -> row.get(propertyId) instanceof String v && Arrays.stream(values)
                    .anyMatch(value -> caseSensitive ? v.equals(value) : v.equalsIgnoreCase(value)));
        }
    }

    @Implements(Query.class)
    public static class ShadowQuery {
        @Implementation
        protected void nativeDestroy(long handle) {
            HANDLES.remove(handle);
        }

        @Implementation
        protected List<Object> nativeFind(long handle, long cursorHandle, long offset, long limit) {
            List<Object> found = ObjectBoxStandIn.<QueryState>of(handle).find(of(cursorHandle));
            int from = (int) Math.min(offset, found.size());
            return new ArrayList<>(found.subList(from, limit > 0 ? (int) Math.min(from + limit, found.size()) : found.size()));
        }

        @Implementation
        protected Object nativeFindFirst(long handle, long cursorHandle) {
            List<Object> found = ObjectBoxStandIn.<QueryState>of(handle).find(of(cursorHandle));
            return found.isEmpty() ? null : found.get(0);
        }

        @Implementation
        protected Object nativeFindUnique(long handle, long cursorHandle) {
            List<Object> found = ObjectBoxStandIn.<QueryState>of(handle).find(of(cursorHandle));
            if (found.size() > 1) throw new NonUniqueResultException("Query does not have a unique result (more than one result): " + found.size());
            return found.isEmpty() ? null : found.get(0);
        }

        @Implementation
        protected long nativeCount(long handle, long cursorHandle) {
            return ObjectBoxStandIn.<QueryState>of(handle).ids(of(cursorHandle)).size();
        }

        @Implementation
        protected long nativeRemove(long handle, long cursorHandle) {
            CursorState cursor = of(cursorHandle);
            List<Long> ids = ObjectBoxStandIn.<QueryState>of(handle).ids(cursor);
            ids.forEach(cursor.rows()::remove);
            return ids.size();
        }
    }
}
