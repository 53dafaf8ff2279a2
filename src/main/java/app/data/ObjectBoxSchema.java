package app.data;

import com.selrovik.keystone.android.upload.analytics.FileUploadLogMap_;
import com.selrovik.keystone.android.upload.model.DateSizeMap_;
import com.selrovik.keystone.android.upload.model.FailedItemMap_;
import com.selrovik.keystone.android.upload.model.FileGroupRenamedMap_;
import com.selrovik.keystone.android.upload.model.FileHash_;
import com.selrovik.keystone.android.upload.model.HashFileId_;
import com.selrovik.keystone.android.upload.model.HashFile_;
import com.selrovik.keystone.android.upload.model.UploadItemMap_;

import io.objectbox.d_2;
import io.objectbox.g_2;

public class ObjectBoxSchema {

    private static void defineDateSizeMap(g_2 modelBuilder) {
        g_2.b_2 entityBuilder = modelBuilder.e("DateSizeMap");
        entityBuilder.h(5, 7095214113388745873L).i(3, 7903009391014387989L);
        // The first number in each f call counts up from 1 within an entity, and the id property
        // is always 1. In every entity the pair passed to i repeats the f pair of its last
        // property.
        entityBuilder.j("id", 6).f(1, 3364144176899079331L).e(1);
        // Properties with e(2048) or e(2080) also get a g pair. Across the model the g numbers run
        // from 1 to 13, each used once, so a new one has to take 14.
        entityBuilder.j("fileId", 9).f(2, 9186938226227211954L).e(2048).g(7, 2586992645075284179L);
        entityBuilder.j("pair", 9).f(3, 7903009391014387989L).e(2);
        entityBuilder.e();
    }

    private static void defineFailedItemMap(g_2 modelBuilder) {
        g_2.b_2 entityBuilder = modelBuilder.e("FailedItemMap");
        entityBuilder.h(6, 8461984211907553675L).i(2, 2317146494091609086L);
        entityBuilder.j("id", 6).f(1, 2526590096301054597L).e(1);
        entityBuilder.j("fileId", 9).f(2, 2317146494091609086L).e(2048).g(8, 4125272351102872535L);
        entityBuilder.e();
    }

    private static void defineFileGroupRenamedMap(g_2 modelBuilder) {
        g_2.b_2 entityBuilder = modelBuilder.e("FileGroupRenamedMap");
        entityBuilder.h(1, 2156027748582386214L).i(2, 1253777420762901878L);
        entityBuilder.j("id", 6).f(1, 3199848465844623932L).e(1);
        entityBuilder.j("fileGroupId", 9).f(2, 1253777420762901878L).e(2048).g(1, 2420254327949010010L);
        entityBuilder.e();
    }

    private static void defineFileHash(g_2 modelBuilder) {
        g_2.b_2 entityBuilder = modelBuilder.e("FileHash");
        entityBuilder.h(2, 6028877248950926336L).i(3, 6239258771599813873L);
        entityBuilder.j("id", 6).f(1, 8304913002852396822L).e(1);
        entityBuilder.j("fileId", 9).f(2, 9140603914949626023L).e(2080).g(2, 2144781004416813689L);
        entityBuilder.j("hash", 9).f(3, 6239258771599813873L);
        entityBuilder.e();
    }

    private static void defineFileUploadLog(g_2 modelBuilder) {
        g_2.b_2 entityBuilder = modelBuilder.e("FileUploadLogMap");
        entityBuilder.h(8, 6295676560452477378L).i(6, 6655721019417618339L);
        entityBuilder.g(1);
        entityBuilder.j("id", 6).f(1, 4798147783919493701L).e(1);
        entityBuilder.j("taskId", 9).f(2, 2216244644996791587L).e(2080).g(10, 3008167839529984719L);
        entityBuilder.j("isAutoBackup", 1).f(3, 3947663228711142654L).e(8).g(11, 5013300409035086020L);
        entityBuilder.j("isCompleted", 1).f(4, 1163970507237490794L).e(8).g(12, 2056103334327247073L);
        entityBuilder.j("isFailed", 1).f(5, 3461068388520313604L).e(8).g(13, 2827019092120790110L);
        entityBuilder.j("fileUploadLog", 9).f(6, 6655721019417618339L).e(2);
        entityBuilder.e();
    }

    private static void defineHashFile(g_2 modelBuilder) {
        g_2.b_2 entityBuilder = modelBuilder.e("HashFile");
        entityBuilder.h(3, 6127535880926926763L).i(2, 4175677750758236107L);
        entityBuilder.g(1);
        entityBuilder.j("id", 6).f(1, 1235017900623435896L).e(1);
        entityBuilder.j("hash", 9).f(2, 4175677750758236107L).e(2080).g(3, 272016207612337205L);
        entityBuilder.e();
    }

    private static void defineHashFileId(g_2 modelBuilder) {
        g_2.b_2 entityBuilder = modelBuilder.e("HashFileId");
        entityBuilder.h(7, 7044408937538972750L).i(3, 7726594074632781396L);
        entityBuilder.g(1);
        entityBuilder.j("id", 6).f(1, 3478527067735523588L).e(1);
        entityBuilder.j("fileId", 9).f(2, 1692056908557199790L);
        // This property is named hashFileId and points at the HashFile entity through its hashFile
        // name. Its f pair is the one repeated in i above.
        entityBuilder.l("hashFileId", "HashFile", "hashFile", 11).f(3, 7726594074632781396L).e(1544).g(9, 7571546882759114189L);
        entityBuilder.e();
    }

    private static void defineUploadItemMap(g_2 modelBuilder) {
        g_2.b_2 entityBuilder = modelBuilder.e("UploadItemMap");
        entityBuilder.h(4, 163056158929887852L).i(5, 8943575779917534282L);
        entityBuilder.g(1);
        entityBuilder.j("id", 6).f(1, 5510841834023253260L).e(1);
        entityBuilder.j("taskId", 9).f(2, 5289940357618223631L).e(2080).g(4, 7590767994155139236L);
        entityBuilder.j("isAutoBackup", 1).f(3, 7017071108198171443L).e(8).g(5, 2972339432560449698L);
        entityBuilder.j("dateCreated", 6).f(4, 7798960353309374739L).e(8).g(6, 1906663064035598098L);
        entityBuilder.j("uploadParams", 9).f(5, 8943575779917534282L).e(2);
        entityBuilder.e();
    }

    public static d_2 createModel() {
        // Registers the same eight entities that buildModelBytes defines; adding an entity
        // requires changes in both places.
        d_2 model = new d_2(buildModelBytes());
        model.f(DateSizeMap_.INSTANCE);
        model.f(FailedItemMap_.INSTANCE);
        model.f(FileGroupRenamedMap_.INSTANCE);
        model.f(FileHash_.INSTANCE);
        model.f(FileUploadLogMap_.INSTANCE);
        model.f(HashFile_.INSTANCE);
        model.f(HashFileId_.INSTANCE);
        model.f(UploadItemMap_.INSTANCE);
        return model;
    }

    private static byte[] buildModelBytes() {
        g_2 modelBuilder = new g_2();
        // Repeats the h pair of FileUploadLogMap, which has the highest h number, 8. The h numbers
        // of the eight entities cover 1 to 8, each once.
        modelBuilder.f(8, 6295676560452477378L);
        // Repeats the g pair of isFailed in FileUploadLogMap, the highest g number in the model.
        modelBuilder.g(13, 2827019092120790110L);
        modelBuilder.h(0,0);
        defineDateSizeMap(modelBuilder);
        defineFailedItemMap(modelBuilder);
        defineFileGroupRenamedMap(modelBuilder);
        defineFileHash(modelBuilder);
        defineFileUploadLog(modelBuilder);
        defineHashFile(modelBuilder);
        defineHashFileId(modelBuilder);
        defineUploadItemMap(modelBuilder);
        return modelBuilder.c();
    }
}
