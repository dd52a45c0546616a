/*
 * Opens the attachment menu dialog on click. The dialog is built on first use and cached on the
 * layout, so later clicks just show the same dialog again. Either way the expandable menu is
 * collapsed afterwards.
 */
package velvitor.android.newpost;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.attach.AttachmentMenuClickListener;

import java.util.ArrayList;

import velvitor.android.R;

public final class AttachmentDialogListener implements View.OnClickListener {
	public final NewPostLayout layout;

	public AttachmentDialogListener(NewPostLayout layout) {
		this.layout = layout;
	}

	@Override
	public void onClick(View view) {
		Resources resources = layout.activity.getResources();
		Dialog dialog = layout.dialog;
		// Reuses the cached dialog, so the label list, adapter and item listener are made only
		// once.
		if(dialog != null) {
			dialog.show();
		} else {
			ArrayList<CharSequence> menuLabels = new ArrayList<CharSequence>();
			menuLabels.add(resources.getString(R.string.label_choose_file));
			menuLabels.add(resources.getString(R.string.label_record_video));

			ListView listView = new ListView(layout.activity);
			listView.setAdapter(new ArrayAdapter<CharSequence>(layout.activity,
				R.layout.alert_list_item, menuLabels));
			listView.setOnItemClickListener(new AttachmentMenuClickListener(layout));
			AlertDialog.Builder al = new AlertDialog.Builder(layout.activity);
			al.setView(listView);
			// show() returns the dialog it created, and storing it sends the next click into the
			// branch above.
			layout.dialog = al.show();
		}
		layout.collapseMenu();
	}
}
