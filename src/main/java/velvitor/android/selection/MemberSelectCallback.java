/*
 * Closes the talk dialog when the asynchronous task succeeds, then either posts to the backlog
 * with the returned id or reports a null selection, and runs the layout's onPosted hook last in
 * both cases.
 */
package velvitor.android.selection;

import android.app.Activity;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

public final class MemberSelectCallback extends WeakAsyncTask.Callback
{
  public final TalkDialogLayout layout;
  public final long id;
  public final String name;

  public MemberSelectCallback(TalkDialogLayout layout, Activity activity, long id, String name)
  {
    super(activity, false);
    this.layout = layout;
    this.id = id;
    this.name = name;
  }

  @Override public final void onSuccess(WeakAsyncTask task, Object result)
  {
    // The task must yield a Long; any other result throws ClassCastException before the dialog is
    // dismissed.
    Long myId = (Long)result;
    TalkDialogLayout layout = this.layout;
    layout.dialog.dismiss();
    if (layout.createTalk) {
      TalkDialogLayout.postToBacklog(layout, id, true, new PostTarget.BacklogPostTarget(myId), name, VelvitorApi.talkUrl(id, myId));
    } else {
      layout.listener.onSelected(null);
    }
    layout.onPosted.run();
  }
}
