/*
 * Keeps the signed-in user's lists of video ids, cached in memory and backed by a local table, and
 * sends create, update and delete requests to the account's list endpoints. fetch loads the lists
 * from the server and sorts them, and getMyLists returns the cache or falls back to the table.
 * Each write registers the caller's listener on its URL and patches the cache in its own success
 * callback, so later reads see the change. With user id 0 no server request is made.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.MyListTable;
import com.talsavo.talsavo.models.MyList;
import com.talsavo.talsavo.models.Video;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyListDataLoader extends AbstractDataLoader<MyList> {
    /**
     * 0 stands for no user; every server call checks it through isValidUserId.
     */
    private long mUserId = 0;
    /**
     * refresh runs at most once, because nothing here sets this back to true.
     */
    private boolean mNeedRefresh = true;
    /**
     * Null until the table or the server fills it; getMyLists reads the table then.
     */
    private ArrayList<MyList> mMyLists;

    public MyListDataLoader(Context context, RestClient client, DBOpenHelper dbOpenHelper) {
        super(context, client, new MyListTable(dbOpenHelper));
    }

    /**
     * Clears the cache and resets the stored status of the list URL before fetching again.
     */
    public void reload(long userId) {
        mMyLists = null;
        resetStatus(Util.format("https://service.example/api/v1/accounts/%d/mylists", userId));
        fetch(userId);
    }

    public void fetch(long userId) {
        // The id is stored even when it is 0, and the request is then skipped.
        mUserId = userId;
        if (isValidUserId()) {
            Type type = new TypeToken<ArrayList<MyList>>(){}.getType();
            fetch(Util.format("https://service.example/api/v1/accounts/%d/mylists", mUserId), null, type, new DataLoader.Listener<MyList>() {
                @Override
                public void onDataLoaded(MyList list) {
                }

                @Override
                public void onListDataLoaded(List<MyList> myLists) {
                    // The cast relies on the base loader delivering an ArrayList; the server
                    // result replaces any cache built from the table.
                    mMyLists = (ArrayList<MyList>)myLists;
                    Collections.sort(mMyLists, MyList.comparator);
                }
            });
        }
    }

    /**
     * 保持中のデータからすでに参照できない項目を削除する
     */
    public void refresh() {
        if (!mNeedRefresh) {
            return;
        }
        // Builds new MyList objects rather than editing the cached ones, and drops video ids that
        // Video.idToObject no longer resolves.
        ArrayList<MyList> myLists = new ArrayList<>();
        for (MyList myList : getMyLists(null)) {
            List<Long> tmp = new ArrayList<>();
            for (int i = 0; i < myList.videos.length; i++) {
                long videoId = myList.videos[i];
                Video v = Video.idToObject(videoId);
                if (v != null) {
                    tmp.add(videoId);
                }
            }
            // A list with no resolvable videos gets an empty array. {5, 9} with only 9 resolvable
            // gives {9}.
            long[] array = new long[0];
            int validVideoNum = tmp.size();
            if (validVideoNum > 0) {
                array = new long[validVideoNum];
            }
            for (int i = 0; i < validVideoNum; i++) {
                array[i] = tmp.get(i);
            }
            myLists.add(new MyList(myList.id, myList.name, array));
        }

        mMyLists = myLists;
        mNeedRefresh = false;
    }

    /**
     * Searches the lists one by one, which may first load them from the table; returns null when
     * no id matches.
     */
    public MyList getMyList(long id) {
        for (MyList myList : getMyLists(null)) {
            if (myList.id == id) {
                return myList;
            }
        }
        return null;
    }

    /**
     * When nothing is cached, it registers the listener while fetching, and returns the
     * stored table rows sorted.
     */
    public ArrayList<MyList> getMyLists(DataLoader.Listener<MyList> listener) {
        if (mMyLists != null) {
            return mMyLists;
        }
        String url = Util.format("https://service.example/api/v1/accounts/%d/mylists", mUserId);
        // While the URL is still being fetched, the listener is attached so it hears the server
        // result. The table rows are returned meanwhile and become the cache until the fetch
        // callback replaces it.
        int status = getStatus(url);
        if (status == STATUS_FETCH) {
            addUiListener(url, listener);
        }
        mMyLists = (ArrayList<MyList>)mTable.getAllData(null, null);
        Collections.sort(mMyLists, MyList.comparator);

        return mMyLists;
    }

    boolean isValidUserId() {
        if (mUserId == 0) {
            return false;
        }
        return true;
    }

    /**
     * Posts the new list to the collection URL; the listener is attached to that same URL.
     */
    public void makeMyList(MyList myList, final DataLoader.Listener<MyList> listener) {
        if (isValidUserId()) {
            String url = Util.format("https://service.example/api/v1/accounts/%d/mylists", mUserId);
            addUiListener(url, listener);
            postData(url, myList, MyList.class, new DataLoader.Listener<MyList>() {
                @Override
                public void onDataLoaded(MyList list) {
                    // The server's copy is appended and the cache re-sorted. An empty cache reads
                    // the table, which already holds it.
                    if (mMyLists != null) {
                        mMyLists.add(list);
                        Collections.sort(mMyLists, MyList.comparator);
                    }
                }

                @Override
                public void onListDataLoaded(List<MyList> myLists) {

                }
            }, null);
        }
    }

    /**
     * Sends the whole list to its item URL; on success, the name and videos from the response are
     * copied onto the cached list with the same id.
     */
    public void updateMyList(final MyList myList, final DataLoader.Listener<MyList> listener) {
        if (isValidUserId()) {
            String url = Util.format("https://service.example/api/v1/accounts/%d/mylists/%d", mUserId, myList.id);
            addUiListener(url, listener);
            putData(url, null, null, myList, MyList.class, new DataLoader.Listener<MyList>() {
                @Override
                public void onDataLoaded(MyList list) {
                    for (MyList l : getMyLists(null)) {
                        if (l.id == list.id) {
                            l.name = list.name;
                            l.videos = list.videos;
                            break;
                        }
                    }
                }

                @Override
                public void onListDataLoaded(List<MyList> myLists) {

                }
            });
        }
    }

    /**
     * Edits the cached list's video array in place and then sends the whole list through
     * updateMyList; an id that matches no list does nothing.
     */
    public void addVideosToMyList(long id, long[] videos, DataLoader.Listener<MyList> listener) {
        for (MyList list : getMyLists(null)) {
            if (list.id == id) {
                list.videos = Util.addArrayNoDuplicates(list.videos, videos);
                updateMyList(list, listener);
                break;
            }
        }
    }

    public void removeVideosFromMyList(long id, long[] videos, DataLoader.Listener<MyList> listener) {
        for (MyList list : getMyLists(null)) {
            if (list.id == id) {
                list.videos = Util.excludeArray(list.videos, videos);
                updateMyList(list, listener);
                break;
            }
        }
    }

    /**
     * On success, removes the cached entry with the same id directly from mMyLists, which the
     * getMyLists call in the loop has just filled.
     */
    public void deleteMyList(final MyList myList, final DataLoader.Listener<MyList> listener) {
        if (isValidUserId()) {
            String url = Util.format("https://service.example/api/v1/accounts/%d/mylists/%d", mUserId, myList.id);
            addUiListener(url, listener);
            deleteData(url, myList, new DataLoader.Listener<MyList>() {
                @Override
                public void onDataLoaded(MyList list) {
                    for (MyList l : getMyLists(null)) {
                        if (l.id == myList.id) {
                            mMyLists.remove(l);
                            break;
                        }
                    }
                }

                @Override
                public void onListDataLoaded(List<MyList> myLists) {

                }
            }, null);
        }
    }
}
