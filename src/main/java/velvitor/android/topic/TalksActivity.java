/*
 * Shows the talks of the topic given in the intent and routes taps. The toolbar's navigation
 * returns to that topic's TopicActivity, and a list row opens TalkActivity with the row's id as
 * the talk id. When the intent has no non-negative topicId, onCreate returns right after setting
 * the content view, so the layout is shown with no setup and no listeners.
 */
package velvitor.android.topic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import velvitor.android.R;
import velvitor.android.analytics.AppEvent;
import velvitor.android.talks.TalksActivityLayout;

public class TalksActivity extends AppCompatActivity {
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_talks);

    Intent intent = getIntent();
    long topicId =  intent.getLongExtra("topicId", -1);
    if (topicId < 0) {
      return;
    }

    TalksActivityLayout layout = findViewById(R.id.talks_layout);
    layout.setup(this, R.string.title_activity_talks, topicId);

    layout.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(TalksActivity.this, TopicActivity.class);
        // If a TopicActivity is already in the task, CLEAR_TOP finishes the screens above it
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("topicId", topicId);
        startActivity(intent);
      }
    });

    layout.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        Intent intent = new Intent(TalksActivity.this, TalkActivity.class);
        intent.putExtra("topicId", topicId);
        intent.putExtra("talkId", id);
        intent.putExtra("entrypoint_tab", AppEvent.EntryPointTab.Topic);
        startActivity(intent);
      }
    });
  }
}
