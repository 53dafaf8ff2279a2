/*
 * Builds the ObjectBox model as bytes and pairs it with each entity's generated info in a
 * BoxStoreBuilder. buildModelBytes first sets the highest entity and index ids, then each define
 * method adds one entity with its properties in order and closes it with entityDone. createModel
 * wraps the bytes and registers the eight EntityInfo singletons, whose entity names must match
 * those defined here. Every entity, property and index carries a small id plus a long uid, and
 * these pairs must stay unchanged for existing database files to keep matching the model.
 */
package app.data;

import com.selrovik.keystone.android.upload.analytics.FileUploadLogMapEntityInfo;
import com.selrovik.keystone.android.upload.model.DateSizeMapEntityInfo;
import com.selrovik.keystone.android.upload.model.FailedItemMapEntityInfo;
import com.selrovik.keystone.android.upload.model.FileGroupRenamedMapEntityInfo;
import com.selrovik.keystone.android.upload.model.FileHashInfo;
import com.selrovik.keystone.android.upload.model.HashFileIdInfo;
import com.selrovik.keystone.android.upload.model.HashFileInfo;
import com.selrovik.keystone.android.upload.model.UploadItemMapInfo;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class ObjectBoxSchema {

    /**
     * Entity 5 has a Long id, a String fileId and a String pair. Its lastPropertyId repeats
     * property 3's id and uid, the highest property here.
     */
    private static void defineDateSizeMap(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("DateSizeMap");
        entityBuilder.id(5, 7095214113388745873L).lastPropertyId(3, 7903009391014387989L);
        // In ObjectBox's property type codes, 6 is Long, 9 String, 1 Bool and 11 a relation. Flag
        // 1 marks the id property.
        entityBuilder.property("id", 6).id(1, 3364144176899079331L).flags(1);
        // Flag 2048 asks for a hash-based index on fileId, and indexId 7 is this entity's only
        // index.
        entityBuilder.property("fileId", 9).id(2, 9186938226227211954L).flags(2048).indexId(7, 2586992645075284179L);
        entityBuilder.property("pair", 9).id(3, 7903009391014387989L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Entity 6 holds only an id and a hash-indexed fileId, so lastPropertyId points at property 2.
     */
    private static void defineFailedItemMap(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FailedItemMap");
        entityBuilder.id(6, 8461984211907553675L).lastPropertyId(2, 2317146494091609086L);
        entityBuilder.property("id", 6).id(1, 2526590096301054597L).flags(1);
        entityBuilder.property("fileId", 9).id(2, 2317146494091609086L).flags(2048).indexId(8, 4125272351102872535L);
        entityBuilder.entityDone();
    }

    /**
     * Entity 1 is the lowest entity id, and its fileGroupId index takes index id 1.
     */
    private static void defineFileGroupRenamedMap(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FileGroupRenamedMap");
        entityBuilder.id(1, 2156027748582386214L).lastPropertyId(2, 1253777420762901878L);
        entityBuilder.property("id", 6).id(1, 3199848465844623932L).flags(1);
        entityBuilder.property("fileGroupId", 9).id(2, 1253777420762901878L).flags(2048).indexId(1, 2420254327949010010L);
        entityBuilder.entityDone();
    }

    private static void defineFileHash(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FileHash");
        entityBuilder.id(2, 6028877248950926336L).lastPropertyId(3, 6239258771599813873L);
        entityBuilder.property("id", 6).id(1, 8304913002852396822L).flags(1);
        // 2080 is 2048 plus 32, a unique hash index, so a put with a fileId already stored in
        // another FileHash row is rejected. The hash property has no flags and no index.
        entityBuilder.property("fileId", 9).id(2, 9140603914949626023L).flags(2080).indexId(2, 2144781004416813689L);
        entityBuilder.property("hash", 9).id(3, 6239258771599813873L);
        entityBuilder.entityDone();
    }

    private static void defineFileUploadLog(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FileUploadLogMap");
        entityBuilder.id(8, 6295676560452477378L).lastPropertyId(6, 6655721019417618339L);
        // Entity flag 1 tells ObjectBox to build objects with the no-argument constructor.
        // FileUploadLogMap, HashFile, HashFileId and UploadItemMap set it; the other four entities
        // do not.
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 4798147783919493701L).flags(1);
        entityBuilder.property("taskId", 9).id(2, 2216244644996791587L).flags(2080).indexId(10, 3008167839529984719L);
        // Flag 8 is a plain value index, and each boolean gets its own index, ids 11 to 13.
        // isFailed's index 13 is the highest in the model, matching lastIndexId.
        entityBuilder.property("isAutoBackup", 1).id(3, 3947663228711142654L).flags(8).indexId(11, 5013300409035086020L);
        entityBuilder.property("isCompleted", 1).id(4, 1163970507237490794L).flags(8).indexId(12, 2056103334327247073L);
        entityBuilder.property("isFailed", 1).id(5, 3461068388520313604L).flags(8).indexId(13, 2827019092120790110L);
        entityBuilder.property("fileUploadLog", 9).id(6, 6655721019417618339L).flags(2);
        entityBuilder.entityDone();
    }

    private static void defineHashFile(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("HashFile");
        entityBuilder.id(3, 6127535880926926763L).lastPropertyId(2, 4175677750758236107L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 1235017900623435896L).flags(1);
        // A unique hash index on hash, so each hash value belongs to at most one HashFile row;
        // HashFileId rows point at these rows.
        entityBuilder.property("hash", 9).id(2, 4175677750758236107L).flags(2080).indexId(3, 272016207612337205L);
        entityBuilder.entityDone();
    }

    private static void defineHashFileId(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("HashFileId");
        entityBuilder.id(7, 7044408937538972750L).lastPropertyId(3, 7726594074632781396L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 3478527067735523588L).flags(1);
        // fileId carries no index flag, so queries on it here have no index to use.
        entityBuilder.property("fileId", 9).id(2, 1692056908557199790L);
        // A to-one link: hashFileId stores the target HashFile's id and hashFile names the link
        // field. 1544 is 1024 + 512 + 8, a virtual indexed property whose index skips zero, so
        // rows without a target stay out of index 9.
        entityBuilder.property("hashFileId", "HashFile", "hashFile", 11).id(3, 7726594074632781396L).flags(1544).indexId(9, 7571546882759114189L);
        entityBuilder.entityDone();
    }

    private static void defineUploadItemMap(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("UploadItemMap");
        entityBuilder.id(4, 163056158929887852L).lastPropertyId(5, 8943575779917534282L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5510841834023253260L).flags(1);
        // A unique hash index on taskId, so only one UploadItemMap row can exist per task id.
        entityBuilder.property("taskId", 9).id(2, 5289940357618223631L).flags(2080).indexId(4, 7590767994155139236L);
        entityBuilder.property("isAutoBackup", 1).id(3, 7017071108198171443L).flags(8).indexId(5, 2972339432560449698L);
        entityBuilder.property("dateCreated", 6).id(4, 7798960353309374739L).flags(8).indexId(6, 1906663064035598098L);
        entityBuilder.property("uploadParams", 9).id(5, 8943575779917534282L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Returns the builder unbuilt so the caller can set options and build the store. Each entity
     * call registers the generated info for one of the eight names defined below.
     */
    public static BoxStoreBuilder createModel() {
        BoxStoreBuilder model = new BoxStoreBuilder(buildModelBytes());
        model.entity(DateSizeMapEntityInfo.instance);
        model.entity(FailedItemMapEntityInfo.instance);
        model.entity(FileGroupRenamedMapEntityInfo.instance);
        model.entity(FileHashInfo.instance);
        model.entity(FileUploadLogMapEntityInfo.instance);
        model.entity(HashFileInfo.instance);
        model.entity(HashFileIdInfo.instance);
        model.entity(UploadItemMapInfo.instance);
        return model;
    }

    private static byte[] buildModelBytes() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // These must equal the highest ids used below: entity 8 is FileUploadLogMap and index 13
        // is its isFailed index, with the same uids. A new entity or index takes the next id, and
        // these values must move with it.
        modelBuilder.lastEntityId(8, 6295676560452477378L);
        modelBuilder.lastIndexId(13, 2827019092120790110L);
        modelBuilder.lastRelationId(0,0);
        defineDateSizeMap(modelBuilder);
        defineFailedItemMap(modelBuilder);
        defineFileGroupRenamedMap(modelBuilder);
        defineFileHash(modelBuilder);
        defineFileUploadLog(modelBuilder);
        defineHashFile(modelBuilder);
        defineHashFileId(modelBuilder);
        defineUploadItemMap(modelBuilder);
        return modelBuilder.build();
    }
}
