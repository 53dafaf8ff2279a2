/*
 * Tests EngineM's chunked device upload on a file of two 2 MiB chunks plus 1000 bytes.
 * UploadParams are built from the file's path, pointed at DeviceServer with a freshly issued
 * token, and one failure on the content path is arranged. The same params object is then passed to
 * uploadFile twice: the first run stops with a 503 and the second finishes. The request log shows
 * exactly which chunks were sent and which were resent.
 */
package com.selrovik.mycloud.backgroundjob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrovik.mycloud.backgroundjob.upload.NasType;
import com.selrovik.mycloud.backgroundjob.upload.UploadParams;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.handler.UploadHandler;
import com.selrovik.mycloud.backgroundjob.upload.mycloud.rest.MyCloudReSTWrapper;
import com.selrovik.mycloud.backgroundjob.utils.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.AppTestRunner;
import host.DeviceServer;

/** The device upload of engine M: a resumable file filled in 2 MiB chunks, resumed after a failed chunk. */
@RunWith(AppTestRunner.class)
public class ResumableUploadTest {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; with a file size of 2 * CHUNK + 1000, the last chunk is
     * only 1000 bytes.
     */
    private static final int CHUNK = 2 * 1024 * 1024;

    @Test
    public void uploadsIn2MiBChunksAndResumesFromTheLastConfirmedOne() throws Exception {
        File file = EngineM.cameraPhoto(RuntimeEnvironment.getApplication(), "IMG_0002.jpg", 2 * CHUNK + 1000);
        try (DeviceServer device = DeviceServer.start()) {
            UploadParams params = Util.updateUploadParams(Util.getRealPathFromURI(RuntimeEnvironment.getApplication(),
                    file.getAbsolutePath()), Util.createUploadParams(Util.getUUID(), 1, device.deviceId));
            params.setDeviceUrl(device.url());
            params.setAccessToken(device.issueToken());
            params.setTargetFolderId("root");
            params.setNasType(NasType.MONARCH);
            // Makes the first chunk PUT answer 503, so the first uploadFile returns with the
            // upload unfinished and the response code recorded.
            device.fail("/resumable/content", 503, 1);

            UploadHandler.getUploadHandler(NasType.MONARCH, new MyCloudReSTWrapper()).uploadFile(params);
            assertFalse(params.isUploadSuccess());
            assertEquals(503, params.getResponseCode());
            // The same params object is reused. What the first run left in it is what lets this
            // run resume rather than create a new file, as the single POST below shows.
            UploadHandler.getUploadHandler(NasType.MONARCH, new MyCloudReSTWrapper()).uploadFile(params);
            assertTrue(params.isUploadSuccess());

            DeviceServer.Entry uploaded = device.file(file.getName());
            String content = "PUT /sdk/v2/files/" + uploaded.id + "/resumable/content?";
            List<String> calls = device.requests().stream().filter(r -> r.contains("resumable"))
                    .collect(Collectors.toList());
            // Trace: one POST creates the file; the chunk at offset 0 is sent, refused, and sent
            // again; the next goes at offset 2097152; the one at offset 4194304 carries the last
            // 1000 bytes with done=true.
            assertEquals(Arrays.asList("POST /sdk/v2/files/resumable", content + "done=false&offset=0",
                    content + "done=false&offset=0", content + "done=false&offset=" + CHUNK,
                    content + "done=true&offset=" + 2 * CHUNK), calls);
            assertArrayEquals(Files.readAllBytes(file.toPath()), uploaded.content());
        }
    }
}
