/*
 * Serves a thumbnail already in memory: loadData wraps LocalImage's byte array in a stream and
 * reports it at once on the calling thread, so there is nothing to cancel or close.
 */
package localfetch;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.solreno.wdt.webimage.model.LocalImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Hands Glide the thumbnail bytes a LocalImage carries.
 */
public final class LocalImageFetcher implements DataFetcher<InputStream> {
    private final LocalImage localImage;

    public LocalImageFetcher(LocalImage localImage) {
        this.localImage = localImage;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        callback.onDataReady(new ByteArrayInputStream(localImage.getThumbnail()));
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        // LOCAL marks the data as read from the device, which Glide's automatic disk cache
        // strategy uses when deciding what to cache.
        return DataSource.LOCAL;
    }
}
