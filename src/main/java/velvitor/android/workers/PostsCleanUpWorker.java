package velvitor.android.workers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import velvitor.android.VelvitorApp;

/**
 * Prunes the post cache, enqueued when a topic screen closes. Each topic's timeline keeps its
 * newest KEEP_PER_TOPIC posts and then starts at the oldest of them; older pages are fetched again
 * when scrolled to. Older posts are deleted unless a mention, the liked-posts lists, a talk or the
 * search results still show them.
 */
public final class PostsCleanUpWorker extends Worker {
    public static final int KEEP_PER_TOPIC = 100;

    public PostsCleanUpWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor topics = db.rawQuery("select _id from topics", null);
            while (topics.moveToNext()) {
                prune(db, topics.getLong(0));
            }
            topics.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return Result.success();
    }

    private static void prune(SQLiteDatabase db, long topicId) {
        String topic = Long.toString(topicId);
        // The oldest post to keep; a topic with fewer posts has none and stays as it is.
        Cursor c = db.rawQuery("select _id from posts where topic_id = ? order by _id desc limit 1 offset ?",
                new String[]{topic, Integer.toString(KEEP_PER_TOPIC - 1)});
        long oldestKept = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (oldestKept == -1) {
            return;
        }
        db.execSQL("delete from posts where topic_id = ? and _id < ?"
                        + " and not exists (select * from mentions m where m.post_id = posts._id)"
                        + " and not exists (select * from likes_activity la where la.post_id = posts._id)"
                        + " and not exists (select * from talk_posts tp where tp.post_id = posts._id)"
                        + " and not exists (select * from search_result sr where sr.post_id = posts._id)",
                new Object[]{topicId, oldestKept});
        db.execSQL("update topics set list_oldest_post_id = ?, list_has_older = 1 where _id = ?"
                        + " and (list_oldest_post_id is null or list_oldest_post_id < ?)",
                new Object[]{oldestKept, topicId, oldestKept});
    }
}
