/*
 * Maps layout resource ids to data-binding classes for three layouts. getDataBinder looks the id
 * up in a static table to get a local key from 1 to 3, checks the root view's tag against the tag
 * expected for that layout, and builds the matching binding; unknown ids give null.
 * collectDependencies adds the base adapters mapper so the framework also consults it.
 */
package com.selrovik.reactnative.audioplayer;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import res.LayoutIds;

import audioplayer.bridge.databinding.MediaControlsBinding;
import databinding.PlayerBinding;
import databinding.PlaylistBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 1 matches the single dependency mapper added below.
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Filled once in the static block; SparseIntArray.get returns 0 for ids never put in, which
     * getDataBinder treats as not handled.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(3);

    static {
        layoutIds.put(LayoutIds.mediaControls, 1);
        layoutIds.put(LayoutIds.player, 2);
        layoutIds.put(LayoutIds.playlist, 3);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View view, int i) {
        ViewDataBinding result = null;
        // For example, LayoutIds.player gives 2; any id missing from the table gives 0 and falls
        // through to return null.
        int localizedLayoutId = layoutIds.get(i);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            // A known layout whose view has no tag throws instead of returning null.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case 1:
                    // Case 1 returns at once, while cases 2 and 3 set result and break; both paths
                    // yield the new binding.
                    if ("layout/media_controls_0".equals(tag)) {
                        return new MediaControlsBinding(dataBindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for media_controls is invalid. Received: " + tag);
                case 2:
                    if ("layout/player_0".equals(tag)) {
                        result = new PlayerBinding(dataBindingComponent, view);
                        break;
                    } else {
                        throw new IllegalArgumentException("The tag for player is invalid. Received: " + tag);
                    }
                case 3:
                    if ("layout/playlist_0".equals(tag)) {
                        result = new PlaylistBinding(dataBindingComponent, view);
                        break;
                    } else {
                        throw new IllegalArgumentException("The tag for playlist is invalid. Received: " + tag);
                    }
            }
        }
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View[] viewArr, int i) {
        // With several root views, only the first view's tag is checked, and the method returns
        // null in every case.
        if (!(viewArr == null || viewArr.length == 0)) {
            if (layoutIds.get(i) > 0) {
                if (viewArr[0].getTag() == null) {
                    throw new RuntimeException("view must have a tag");
                }
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Always 0, so no tag string resolves to a layout id here.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Returns null for every id.
        return null;
    }
}
