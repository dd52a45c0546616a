/*
 * Keeps a mutable list of member rows for a RecyclerView. Each row kind (account, group, user,
 * role) binds itself into the same item layout of avatar, two texts, delete button and role
 * spinner. The add methods create rows and either insert them first with a full refresh or append
 * them without notifying. Rows are removed by RemoveMemberClickListener or, for account rows,
 * through a confirmation dialog; both refresh fully when one row remains, so bind rules that
 * depend on the list size run again. Row callbacks report removals, confirmations and chosen roles
 * back to the caller.
 */
package app.topic.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import callback.ResultCallback;

import app.api.AppRequestManager;
import app.api.VelvitorApi;

import app.chat.model.MySpace;

import velvitor.android.R;
import velvitor.android.edittopic.StringPutConsumer;

import java.util.ArrayList;

public final class TopicMemberListAdapter extends RecyclerView.Adapter<TopicMemberListAdapter.MemberViewHolder> {
    public final Activity activity;
    public final AppRequestManager imageLoader;
    /**
     * Shared by the binders, the removal listeners and the add methods; a row's adapter position
     * is its index here.
     */
    public final ArrayList<MemberRow> items = new ArrayList<>();

    /**
     * Inserted into the checkbox text of the account removal dialog, so it should be set before
     * that dialog opens.
     */
    public String spaceName;

    public TopicMemberListAdapter(Activity activity, AppRequestManager imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        // Every row kind uses the default view type, so a holder may arrive last bound by another
        // kind. Each bind therefore sets the visibility of the avatar, name line, role spinner and
        // delete button itself.
        items.get(position).bind(holder);
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.topic_member_list_item, parent, false);
        return new MemberViewHolder(itemView);
    }

    /**
     * Rows are inner classes so they can reach the adapter's state, such as the list size a
     * UserRow checks. onDelete is run by RemoveMemberClickListener after the row has left the
     * list.
     */
    public abstract class MemberRow {
        public Runnable onDelete;

        public abstract void bind(MemberViewHolder holder);
    }

    public final class MemberViewHolder extends RecyclerView.ViewHolder {
        /**
         * Lets listeners that hold only a holder reach the list and the image loader.
         */
        final TopicMemberListAdapter adapter = TopicMemberListAdapter.this;
        public final ImageView avatar;
        public final TextView fullNameText;
        public final TextView nameText;
        public final View deleteButton;
        public final Spinner roleSpinner;

        public MemberViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.account_image);
            fullNameText = itemView.findViewById(R.id.account_full_name_text);
            nameText = itemView.findViewById(R.id.account_name_text);
            deleteButton = itemView.findViewById(R.id.delete_button);
            roleSpinner = itemView.findViewById(R.id.role_spinner);

            // Spinner entries come from label_roles; their order must match MySpace.roles,
            // because the selected position indexes that array.
            ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(itemView.getContext(),
                    android.R.layout.simple_list_item_1,
                    TopicMemberListAdapter.this.activity.getResources().getStringArray(R.array.label_roles));
            // Built once per holder; binds change only the spinner's selection and visibility.
            roleSpinner.setAdapter(spinnerAdapter);
        }
    }

    public final class AccountRow extends MemberRow {
        /**
         * Receives whether the checkbox was ticked, once the row has been removed after OK.
         */
        public ResultCallback<Boolean> onConfirmed;
        public String name;
        public String avatarUrl;

        @Override
        public void bind(MemberViewHolder holder) {
            holder.fullNameText.setText(name);
            holder.roleSpinner.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.adapter.imageLoader.loadDrawable(avatarUrl).circleCrop().listener(VelvitorApi.imageListener).into(holder.avatar);
            holder.nameText.setVisibility(View.GONE);

            View deleteButton = holder.deleteButton;
            deleteButton.setVisibility(View.VISIBLE);
            // A new listener on each bind ties the button to this row and holder, since the holder
            // may be recycled for another row.
            deleteButton.setOnClickListener(new ConfirmDeleteClickListener(this, holder));
        }

        public final class ConfirmDeleteClickListener implements View.OnClickListener {
            public final AccountRow accountRow;
            public final MemberViewHolder holder;

            public ConfirmDeleteClickListener(AccountRow accountRow, MemberViewHolder holder) {
                this.accountRow = accountRow;
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                AccountRow row = accountRow;
                LayoutInflater inflater = activity.getLayoutInflater();
                // Inflated without a parent because the dialog supplies its own container through
                // setView.
                View view = inflater.inflate(R.layout.confirm_delete_account, null);
                TextView messageText = view.findViewById(R.id.message_text);
                messageText.setText(activity.getString(R.string.message_confirm_remove_topic_member, row.name));
                CheckBox checkBox = view.findViewById(R.id.checkbox);
                // The checkbox label names the space from spaceName; its state is read only when
                // OK is pressed.
                checkBox.setText(activity.getString(R.string.message_cancel_invitation, spaceName));
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(view);
                builder.setPositiveButton(R.string.button_ok, new ConfirmDeleteOkListener(this, checkBox));
                // A null listener lets Cancel simply dismiss the dialog, leaving the row in place.
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.show();
            }

            public final class ConfirmDeleteOkListener implements DialogInterface.OnClickListener {
                public final ConfirmDeleteClickListener confirmDeleteClickListener;
                public final CheckBox checkBox;

                public ConfirmDeleteOkListener(ConfirmDeleteClickListener confirmDeleteClickListener, CheckBox checkBox) {
                    this.confirmDeleteClickListener = confirmDeleteClickListener;
                    this.checkBox = checkBox;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ConfirmDeleteClickListener listener = confirmDeleteClickListener;
                    TopicMemberListAdapter adapter = TopicMemberListAdapter.this;
                    // The position is read when OK is pressed, not when the dialog opened, so it
                    // reflects any list changes made while the dialog was open.
                    int pos = listener.holder.getAdapterPosition();
                    ArrayList<MemberRow> items = adapter.items;
                    items.remove(pos);
                    // The same rule as in RemoveMemberClickListener: with one row left, a full
                    // refresh lets a remaining UserRow hide its delete button.
                    if (items.size() == 1) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyItemRangeRemoved(pos, 1);
                    }
                    // On this path the row's onDelete is not run; the checkbox state goes to
                    // onConfirmed after the list has changed.
                    listener.accountRow.onConfirmed.accept(checkBox.isChecked());
                }
            }
        }
    }

    public final class GroupRow extends MemberRow {
        public String name;
        public String avatarUrl;
        public int memberCount;

        @Override
        public void bind(MemberViewHolder holder) {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.adapter.imageLoader.loadDrawable(avatarUrl).circleCrop().listener(VelvitorApi.imageListener).into(holder.avatar);
            holder.fullNameText.setText(name);
            TextView nameText = holder.nameText;
            nameText.setVisibility(View.VISIBLE);
            // The count is turned into text for the members label, so 3 members fill its argument
            // with "3".
            nameText.setText(nameText.getContext().getString(R.string.label_members, Integer.toString(memberCount)));
            holder.roleSpinner.setVisibility(View.GONE);
            Runnable action = onDelete;
            View deleteButton = holder.deleteButton;
            deleteButton.setVisibility(View.VISIBLE);
            // Group rows keep their delete button even when they are the only row.
            deleteButton.setOnClickListener(new RemoveMemberClickListener(holder, action));
        }
    }

    public final class UserRow extends MemberRow {
        public String userName;
        public String fullName;
        public String avatarUrl;

        @Override
        public void bind(MemberViewHolder holder) {
            holder.fullNameText.setText(fullName);
            holder.roleSpinner.setVisibility(View.GONE);
            holder.avatar.setVisibility(View.VISIBLE);
            holder.adapter.imageLoader.loadDrawable(avatarUrl).circleCrop().listener(VelvitorApi.imageListener).into(holder.avatar);
            // userName must be non-null; an empty one hides the second line, and "dev" shows as
            // "@dev".
            if (userName.length() > 0) {
                TextView nameText = holder.nameText;
                nameText.setText("@" + userName);
                nameText.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setVisibility(View.GONE);
            }
            // The only remaining row cannot be removed
            if (items.size() == 1) {
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                Runnable action = onDelete;
                View deleteButton = holder.deleteButton;
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new RemoveMemberClickListener(holder, action));
            }
        }
    }

    public final class RoleRow extends MemberRow {
        public String name;
        public ResultCallback<String> onRoleSelected;
        /**
         * The default spinner index, shown until the user picks a role; it indexes both
         * label_roles and MySpace.roles.
         */
        public int rolePosition = 2;

        @Override
        public void bind(MemberViewHolder holder) {
            holder.fullNameText.setText(name);
            holder.nameText.setVisibility(View.GONE);
            ResultCallback<String> roleListener = onRoleSelected;
            ImageView avatar = holder.avatar;
            Spinner roleSpinner = holder.roleSpinner;
            // Without a role callback, the row shows a fixed default image in place of the
            // spinner, so no role can be changed.
            if (roleListener == null) {
                avatar.setImageResource(R.drawable.default_account_image);
                avatar.setVisibility(View.VISIBLE);
                roleSpinner.setVisibility(View.GONE);
            } else {
                avatar.setVisibility(View.GONE);
                // Each bind restores the row's own role (position 2 until the user picks one), so
                // a rebind does not reset a chosen role.
                roleSpinner.setSelection(rolePosition);
                roleSpinner.setVisibility(View.VISIBLE);
                // A fresh listener on each bind writes to this row, not to whichever row last used
                // the recycled holder.
                roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        rolePosition = position;
                        // The position picks the role string: position 0 sends MySpace.roles[0] to
                        // the callback.
                        onRoleSelected.accept(MySpace.roles[position]);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            }
            Runnable action = onDelete;
            View deleteButton = holder.deleteButton;
            deleteButton.setVisibility(View.VISIBLE);
            // Role rows are always removable, unlike a lone UserRow.
            deleteButton.setOnClickListener(new RemoveMemberClickListener(holder, action));
        }
    }

    /**
     * Prepending inserts at index 0 and refreshes the whole list. Appending leaves notification to
     * the caller, so the new row appears only after the caller notifies the adapter. The
     * StringPutConsumer is stored as the row's role callback.
     */
    public void addRoleRow(boolean addFirst, String name, Runnable onDelete, StringPutConsumer onRoleSelected) {
        RoleRow row = new RoleRow();
        row.name = name;
        row.onDelete = onDelete;
        row.onRoleSelected = onRoleSelected;
        if (addFirst) {
            int pos = 0;
            items.add(pos, row);
            notifyDataSetChanged();
        } else {
            items.add(row);
        }
    }

    /**
     * The same insert rules as addRoleRow; memberCount is shown through the members label.
     */
    public void addGroupRow(boolean addFirst, String name, String avatarUrl, int memberCount, Runnable onDelete) {
        GroupRow row = new GroupRow();
        row.name = name;
        row.avatarUrl = avatarUrl;
        row.memberCount = memberCount;
        row.onDelete = onDelete;
        if (addFirst) {
            int pos = 0;
            items.add(pos, row);
            notifyDataSetChanged();
        } else {
            items.add(row);
        }
    }

    /**
     * The same insert rules as addRoleRow; userName must be non-null because bind reads its
     * length.
     */
    public void addUserRow(boolean addFirst, String userName, String fullName, String avatarUrl, Runnable onDelete) {
        UserRow row = new UserRow();
        row.onDelete = onDelete;
        row.userName = userName;
        row.fullName = fullName;
        row.avatarUrl = avatarUrl;
        if (addFirst) {
            int pos = 0;
            items.add(pos, row);
            notifyDataSetChanged();
        } else {
            items.add(row);
        }
    }
}
