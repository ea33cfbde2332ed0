/*
 * Loads and sends comments for one message, backed by a CommentTable. Comments from getListData
 * and from the server pass through decodeContent, which rebuilds each one with
 * Comment.createTypeComment. Outgoing comments are encoded with encodeContent before posting. Both
 * paths register the caller's listener under the message's comments URL and later invoke it with
 * decoded comments.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.CommentTable;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.models.Comment;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CommentDataLoader extends AbstractDataLoader<Comment> {
    public CommentDataLoader(Context context, RestClient rest, DBOpenHelper dbHelper) {
        super(context, rest, new CommentTable(dbHelper));
    }

    /**
     * Never returns null: null input gives an empty list, and the order is kept.
     */
    private List<Comment> decodeContent(List<Comment> comments) {
        List<Comment> dataList = new ArrayList<>();
        if (comments == null)
            return dataList;
        for (Comment cmt : comments)
            dataList.add(Comment.createTypeComment(cmt, mRest.getGson()));
        return dataList;
    }

    /**
     * Returns the decoded list that getListData yields now, with the where clause selecting rows
     * whose msgInfo equals msgId. A list that arrives later is decoded and passed to the listeners
     * registered for the URL.
     */
    public List<Comment> getComments(long msgId, Listener<Comment> listener) {
        final Type type = new TypeToken<ArrayList<Comment>>() { }.getType();
        final String url = Util.format("https://backend.example/api/v1/messages/%d/comments", msgId);
        addUiListener(url, listener);
        return decodeContent(getListData(url, null, type, "msgInfo=?", new String[]{String.valueOf(msgId)},
                new Listener<Comment>() {
                    @Override
                    public void onListDataLoaded(List<Comment> comments) {
                        invokeListListener(url, decodeContent(comments));
                    }
                    @Override
                    public void onDataLoaded(Comment comment) { }
                }));
    }

    /**
     * encodeContent changes cmt itself before posting. The URL uses cmt.msgInfo, so it must
     * already be set. No error listener is given, so failures are not reported here.
     */
    public void sendComment(Comment cmt, Listener<Comment> listener) {
        cmt.encodeContent(mRest.getGson());
        final String url = Util.format("https://backend.example/api/v1/messages/%d/comments", cmt.msgInfo);
        addUiListener(url, listener);
        postData(url, cmt, Comment.class, new Listener<Comment>() {
            @Override
            public void onListDataLoaded(List<Comment> comments) {

            }

            @Override
            public void onDataLoaded(Comment comment) {
                Comment cmt = Comment.createTypeComment(comment, mRest.getGson());
                invokeListener(url, cmt);
            }
        }, null);
    }
}
