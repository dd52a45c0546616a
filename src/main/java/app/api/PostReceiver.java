/*
 * Listens for the app's post and invite broadcasts on behalf of an activity and passes them to
 * listeners and an invite handler. Until resume is called, events are held: posts in pendingPosts,
 * invites as a single flag. resume hands the held posts to each listener's onBatch and runs the
 * handler once; after that, onReceive delivers each post straight through onPost. The expected
 * order is construct, set inviteHandler and call register, then resume, and finally unregister.
 */
package app.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for receiving broadcast message asynchronously.
 */
public final class PostReceiver {
    public final Activity activity;

    public BroadcastReceiver receiver;
    public PostListener[] listeners;
    public Runnable inviteHandler;

    /**
     * False until the first resume; while it is false, incoming events are held instead of
     * delivered.
     */
    public boolean ready;
    public final ArrayList pendingPosts;
    public boolean pendingInvite;

    public PostReceiver(Activity activity) {
        ready = false;
        this.pendingPosts = new ArrayList();
        this.pendingInvite = false;

        this.receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("velvitor.android.post".equals(action)) {
                    PostEvent e = new PostEvent();
                    e.spaceKey = intent.getStringExtra("spaceKey");
                    // Missing topicId or postId extras arrive as -1.
                    e.topicId = intent.getLongExtra("topicId", -1);
                    e.postId = intent.getLongExtra("postId", -1);
                    e.mention = intent.getBooleanExtra("mention", false);
                    e.dm = intent.getBooleanExtra("dm", false);
                    if (PostReceiver.this.ready) {
                        if (PostReceiver.this.listeners != null) {
                            for (PostListener l : PostReceiver.this.listeners) {
                                l.onPost(e);
                            }
                        }
                    } else {
                        PostReceiver.this.pendingPosts.add(e);
                    }
                } else if ("velvitor.android.invite".equals(action)) {
                    if (PostReceiver.this.ready) {
                        if (PostReceiver.this.inviteHandler != null)
                            PostReceiver.this.inviteHandler.run();
                    } else {
                        // Several invites received before resume collapse into one handler run.
                        PostReceiver.this.pendingInvite = true;
                    }
                }
            }
        };
        this.activity = activity;
    }

    public final void unregister() {
        if (receiver != null) {
            // register always sets listeners, even to an empty array, so after register this check
            // passes; the receiver reference is dropped either way, so later calls skip
            // unregistering.
            if (listeners != null || inviteHandler != null) {
                activity.unregisterReceiver(receiver);
            }
            receiver = null;
        }
        listeners = null;
        inviteHandler = null;
    }

    public final void resume() {
        if (!pendingPosts.isEmpty()) {
            if (listeners != null) {
                for (PostListener l : listeners) {
                    // Listeners that keep the empty base onBatch drop held posts;
                    // BatchPostListener routes them to handlePosts.
                    l.onBatch(pendingPosts);
                }
            }
            pendingPosts.clear();
        }
        if (pendingInvite) {
            if (inviteHandler != null)
                inviteHandler.run();
            pendingInvite = false;
        }

        // Set only after the backlog is flushed, so held posts go out before new ones are sent
        // straight to onPost.
        ready = true;
    }

    public final void register(PostListener... listeners) {
        this.listeners = listeners;
        IntentFilter filter = new IntentFilter("velvitor.android.post");
        filter.addAction("velvitor.android.invite");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the export status must be given; RECEIVER_NOT_EXPORTED stops other apps
            // from sending these actions to the receiver.
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    public static final class PostEvent {
        public String spaceKey;
        public long topicId;
        public long postId;
        public boolean mention;
        public boolean dm;
    }

    public static class PostListener {
        /**
         * Subclasses need to override this, since the base body throws a NullPointerException.
         */
        public void onPost(PostEvent p) {
            throw null;
        }

        public void onBatch(ArrayList l) {}
    }

    /**
     * Gives both delivery paths one entry point: live posts arrive wrapped in a one-element list,
     * held ones as the whole batch.
     */
    public static abstract class BatchPostListener extends PostListener {
        @Override
        public final void onBatch(ArrayList pl) {
            handlePosts(pl);
        }

        @Override
        public final void onPost(PostEvent p) {
            handlePosts(Collections.singletonList(p));
        }

        public abstract void handlePosts(List<PostEvent> pl);
    }
}
