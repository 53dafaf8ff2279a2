/*
 * Builds a BoxStore from ObjectBoxSchema.createModel in a fresh temporary directory for each test,
 * so every run starts empty. The test writes an UploadItemMap that wraps an UploadItem, and a
 * FileHash. It then queries each back by a string property to check that the nested fields and the
 * autobackup flag round-trip.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrovik.keystone.android.upload.model.FileHash;
import com.selrovik.keystone.android.upload.model.FileHashInfo;
import com.selrovik.keystone.android.upload.model.UploadItem;
import com.selrovik.keystone.android.upload.model.UploadItemMap;
import com.selrovik.keystone.android.upload.model.UploadItemMapInfo;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import host.AppTestRunner;

/** The app's own hand-written ObjectBox model stores an upload record and a file hash. */
@RunWith(AppTestRunner.class)
public class ObjectBoxSchemaTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BoxStore store;

    @Before
    public void openStore() throws Exception {
        store = ObjectBoxSchema.createModel().directory(folder.newFolder("box")).build();
    }

    @After
    public void closeStore() {
        // Closing releases the store before TemporaryFolder removes its directory at the end of
        // the test.
        store.close();
    }

    @Test
    public void uploadRecordAndHashAreReadBack() {
        UploadItem item = new UploadItem().taskId("task-1").fileUri("content://media/1").fileSize(2048L).trashed(true);
        Box<UploadItemMap> uploads = store.boxFor(UploadItemMap.class);
        // The constructor's true is what isAutoBackup reads back below. put returns the new id,
        // which is compared with the query result.
        long id = uploads.put(new UploadItemMap("task-1", true, item));

        UploadItemMap stored = uploads.query().equal(UploadItemMapInfo.taskIdProp, "task-1", io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE).build().findFirst();
        assertEquals(id, stored.getId());
        assertTrue(stored.isAutoBackup());
        assertEquals("content://media/1", stored.uploadParams.getFileUri());
        assertEquals(2048L, stored.uploadParams.getFileSize());
        assertTrue(stored.uploadParams.isTrashed());

        Box<FileHash> hashes = store.boxFor(FileHash.class);
        hashes.put(new FileHash("local-1", "ab12"));
        // find returns every match, so the size check also shows the hash was stored only once.
        List<FileHash> found = hashes.query().equal(FileHashInfo.fileIdProp, "local-1", io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE).build().find();
        assertEquals(1, found.size());
        assertEquals("ab12", found.get(0).getHash());
    }
}
