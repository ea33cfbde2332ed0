/*
 * Serves videos from the local table with a filtered view for the last VideoFilter, and keeps each
 * video's bookmark flag in step with the account's bookmarks on the server. fetch,
 * getFilteredVideos and getmAllVideos reread the whole table and pass it to Video.setLookup before
 * filtering or returning, so later id lookups see the table's rows. Bookmark requests go through
 * the inner BookmarkLoader, which shares this loader's REST client, table and URL statuses. Each
 * bookmark change is written both to the object Video.idToObject returns and to the table's
 * BOOKMARK column.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.VideoTable;
import com.talsavo.talsavo.models.Feature;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.models.VideoFilter;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.JsonStatus;
import com.talsavo.libs.loader.RestClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class VideoDataLoader extends AbstractDataLoader<Video> {

    private List<Feature> mAllTopics;
    private ArrayList<Video> mFilteredVideos;
    VideoFilter mVideoFilter = null;
    /**
     * One BookmarkLoader per loader, so its account id and listeners are shared by every bookmark
     * call made through this instance.
     */
    private final BookmarkLoader mBookmarkLoader = new BookmarkLoader();
    private boolean mInitialized = false;

    public VideoDataLoader(final Context context,
                           final RestClient restClient,
                           final DBOpenHelper dbOpenHelper) {
        super(context, restClient, new VideoTable(dbOpenHelper));
    }

    public boolean initialized() {
        return mInitialized;
    }

    public void fetch(final DataListener dataListener) {
        fetch("https://api.example/api/v1/videos", null, new TypeToken<ArrayList<Video>>(){}.getType(),
                new DataLoader.Listener<Video>() {
            @Override
            public void onListDataLoaded(List<Video> newVideos) {
                if (newVideos != null) {
                    // The table, not newVideos, is reread in full; the filtered list is rebuilt
                    // only when an earlier getFilteredVideos has set a filter.
                    List<Video> allVideos = mTable.getAllData(null, null);
                    Video.setLookup(allVideos);
                    if (mVideoFilter != null) {
                        mFilteredVideos = VideoDataLoader.this.makeFilteredVideo(allVideos, mVideoFilter);
                    }
                }
                // dataListener is called even when newVideos is null, and before mInitialized is
                // set.
                if (dataListener != null) {
                    dataListener.onDataLoaded();
                }
                mInitialized = true;
            }
            @Override
            public void onDataLoaded(Video data) {
            }
        });
    }

    public List<Video> getFilteredVideos(final VideoFilter videoFilter,
                                          final DataLoader.Listener<Video> uiListener) {
        // videoFilter must be non-null; an equal filter returns the cached list without rereading
        // the table.
        if (videoFilter.equals(mVideoFilter)) {
            return mFilteredVideos;
        }
        if (getStatus("https://api.example/api/v1/videos") == STATUS_FETCH) {
            addUiListener("https://api.example/api/v1/videos", uiListener);
        }
        List<Video> allVideos = mTable.getAllData(null, null);
        Video.setLookup(allVideos);
        mFilteredVideos = makeFilteredVideo(allVideos, videoFilter);
        mVideoFilter = videoFilter;
        return mFilteredVideos;
    }

    public List<Video> getmAllVideos() {
        List<Video> allVideos = mTable.getAllData(null, null);
        Video.setLookup(allVideos);
        return allVideos;
    }

    public void putVideoData(Video video) {
        mTable.putPrivateData(video);
    }

    public void deleteVideoData(Video video) {
        mTable.deleteData(video);
    }

    ArrayList<Video> makeFilteredVideo(List<Video> allVideos, final VideoFilter videoFilter) {
        ArrayList<Video> videos = new ArrayList<>();
        for (Video video : allVideos) {
            if (video.isValid(videoFilter)) videos.add(video);
        }
        return videos;
    }

    /**
     * Inner class: mRest, mTable, setStatus and resetStatus belong to the enclosing loader.
     * mAccountId goes into every URL it builds, so setAccountId or fetch has to set it before
     * getUrl, put or delete use it.
     */
    private class BookmarkLoader {
        private long mAccountId;
        private DataLoader.Listener<JsonStatus> mListener = null;
        private DataLoader.ErrorListener mErrorListener = null;

        public void setAccountId(final long accountId) {
            mAccountId = accountId;
        }

        public String getUrl() {
            return Util.format("https://api.example/api/v1/accounts/%d/bookmarks", mAccountId);
        }

        public void setListener(final DataLoader.Listener<JsonStatus> listener,
                                final DataLoader.ErrorListener errorListener) {
            mListener = listener;
            mErrorListener = errorListener;
        }

        public void fetch(final long accountId) {
            mAccountId = accountId;
            mRest.get(getUrl(), null,
                    new RestClient.Listener() {
                        @Override
                        public void onResponse(final JsonStatus jsonStatus) {
                            // A success marks the URL STATUS_DONE; the error path marks it
                            // STATUS_FAILED.
                            setStatus(getUrl(), STATUS_DONE);
                            // The body is parsed as an array of video ids, each marked bookmarked.
                            // Videos missing from the array lose their flag.
                            long[] videoIds = mRest.getGson().fromJson(jsonStatus.jsonString, long[].class);
                            // Clearing runs before setting, so an id that was bookmarked and is
                            // also in the response ends up true. Example: bookmarked 4 and 7 with
                            // response [7, 9] gives 4 false, 7 false then true, and 9 true.
                            for (Video video : Video.getBookmarkList()) {
                                updateBookmarkLookupAndTable(video.id, false);
                            }
                            for (int i = 0; i < videoIds.length; ++i) {
                                updateBookmarkLookupAndTable(videoIds[i], true);
                            }
                            if (mListener != null) {
                                mListener.onDataLoaded(jsonStatus);
                            }
                        }
                    },
                    new RestClient.ErrorListener() {
                        @Override
                        public void onErrorResponse(final JsonStatus status) {
                            setStatus(getUrl(), STATUS_FAILED);
                            if (mErrorListener != null) {
                                mErrorListener.onDataFailed(new LoaderError(status.jsonString));
                            }
                        }
                    });
        }

        /**
         * A video unknown to Video.idToObject gets a fresh Video holding only the id; the BOOKMARK
         * mask alone is passed to putData for either case.
         */
        private void updateBookmarkLookupAndTable(long videoId, boolean bookmark) {
            Video video = Video.idToObject(videoId);
            if (video == null) {
                video = new Video();
                video.id = videoId;
            }
            video.bookmark = bookmark;
            mTable.putData(video, EnumSet.of(Video.Mask.BOOKMARK));
        }

        public void put(final long videoId,
                        final DataLoader.Listener<JsonStatus> listener,
                        final DataLoader.ErrorListener errorListener) {
            final String url = Util.format("https://api.example/api/v1/accounts/%d/bookmarks/%d", mAccountId,
                    videoId);
            // The status of this per-video URL is reset before the request and set to STATUS_DONE
            // or STATUS_FAILED by the callbacks.
            resetStatus(url);
            mRest.put(url, null, null, new RestClient.Listener() {
                @Override
                public void onResponse(final JsonStatus jsonStatus) {
                    setStatus(url, STATUS_DONE);
                    // The flag is written to the lookup and table only after the server accepts
                    // the PUT.
                    updateBookmarkLookupAndTable(videoId, true);
                    if (listener != null) listener.onDataLoaded(jsonStatus);
                }
            }, new RestClient.ErrorListener() {
                @Override
                public void onErrorResponse(final JsonStatus jsonStatus) {
                    setStatus(url, STATUS_FAILED);
                    if (errorListener != null) errorListener.onDataFailed(new LoaderError(jsonStatus.jsonString));
                }
            });
        }

        public void delete(final long videoId,
                           final DataLoader.Listener<JsonStatus> listener,
                           final DataLoader.ErrorListener errorListener) {
            final String url = Util.format("https://api.example/api/v1/accounts/%d/bookmarks/%d", mAccountId,
                    videoId);
            // Same sequence as put: reset the status, then on success clear the flag locally, on
            // failure mark the URL STATUS_FAILED.
            resetStatus(url);
            mRest.delete(url, null, new RestClient.Listener() {
                @Override
                public void onResponse(final JsonStatus jsonStatus) {
                    setStatus(url, STATUS_DONE);
                    updateBookmarkLookupAndTable(videoId, false);
                    if (listener != null) listener.onDataLoaded(jsonStatus);
                }
            }, new RestClient.ErrorListener() {
                @Override
                public void onErrorResponse(final JsonStatus jsonStatus) {
                    setStatus(url, STATUS_FAILED);
                    if (errorListener != null) errorListener.onDataFailed(new LoaderError(jsonStatus.jsonString));
                }
            });
        }
    }

    /**
     * The account id is set before resetStatus so the reset hits this account's bookmarks URL;
     * fetch then stores the same id again.
     */
    public void reloadBookmarks(final long accountId) {
        mBookmarkLoader.setAccountId(accountId);
        resetStatus(mBookmarkLoader.getUrl());
        fetchBookmarks(accountId);
    }

    public void fetchBookmarks(final long accountId) {
        mBookmarkLoader.fetch(accountId);
    }

    public List<Video> getBookmarks(final DataLoader.Listener<JsonStatus> listener,
                                    final DataLoader.ErrorListener errorListener) {
        // Listeners are replaced, not added, and only while fetching; otherwise just the
        // current list is returned.
        if (getStatus(mBookmarkLoader.getUrl()) == STATUS_FETCH) {
            mBookmarkLoader.setListener(listener, errorListener);
        }
        // Returns Video.getBookmarkList() as it stands at this moment, which a fetch still in
        // progress may later change.
        return Video.getBookmarkList();
    }

    public void updateBookmark(final Video video,
                               final DataLoader.Listener<JsonStatus> listener,
                               final DataLoader.ErrorListener errorListener) {
        // video.bookmark is taken as the wanted state: true sends a PUT and false a DELETE, and
        // the table is updated only when the request succeeds.
        if (video.bookmark) {
            mBookmarkLoader.put(video.id, listener, errorListener);
        } else {
            mBookmarkLoader.delete(video.id, listener, errorListener);
        }
    }

    /**
     * Wraps the query in % on both sides for LIKE on title and description, so "run" matches a
     * title such as "Morning run"; matching rows are copied into a new ArrayList.
     */
    public List<Video> search(String queryString) {
        List<Video> searchResultVideos = new ArrayList<Video>();
        List<Video> searchVideos = mTable.getAllData(
                "title like ? or description like ?",
                new String[] {
                        "%" + queryString + "%",
                        "%" + queryString + "%"
                }
        );
        for (Video video : searchVideos) {
            searchResultVideos.add(video);
        }
        return searchResultVideos;
    }
}
