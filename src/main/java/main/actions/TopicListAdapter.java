/*
 * Feeds an expandable topic list whose group rows come in three kinds: pinned topics at the top,
 * topic groups that expand into their topics, and divider rows. Callers set groups,
 * fixedGroupCount and selectedId directly, and every row view and id is derived from them on each
 * call. Row kinds are told apart by the type of a recycled view's tag, so a view is reused only
 * for the kind it was built for. An empty group still shows one "no topics" child row.
 */
package main.actions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import velvitor.android.R;

import app.chat.model.Topic;
import model.TopicGroup;
import app.main.AppUtils;
import app.topics.ui.RecentlyJoinedListener;
import app.topics.ui.RowFactory;

/**
 * The first fixedGroupCount entries of groups are Topic rows that have no children. The rest are
 * TopicGroup or null, and a null entry shows the no-group row.
 */
public final class TopicListAdapter extends BaseExpandableListAdapter {

    /**
     * Every index below this must hold a non-null Topic; getGroupView, getChildrenCount and
     * getGroupId treat those positions as childless topic rows.
     */
    public  int fixedGroupCount = 0;
    /**
     * Starts as an empty list, so the adapter reports no rows until callers assign one.
     */
    public  List<Object> groups = Collections.emptyList();
    /**
     * The topic whose id equals this gets the selected background in bindTopicView.
     */
    public  long selectedId;
    public final LayoutInflater inflater;
    /**
     * Supplies the divider rows, the inflater for group rows, the shared info listener and the
     * indicator's expanded top margin.
     */
    public final RowFactory groupViewHelper;

    public TopicListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        groupViewHelper = new RowFactory(context, inflater);
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        final Object group = getGroup(groupPosition);
        if (groupPosition < fixedGroupCount) {
            // Pinned topic
            View item = convertView;
            // A recycled view is reused only when its tag is a TopicViewHolder; otherwise a fresh
            // topic row is inflated.
            if (item == null || !(item.getTag() instanceof TopicViewHolder)) {
                item = createTopicView(parent);
            }
            TopicViewHolder holder = bindTopicView(item, (Topic)group);
            // Only pinned rows turn the pin on; bindTopicView leaves its visibility alone.
            holder.pinImage.setVisibility(View.VISIBLE);
            return item;
        } else {
            View item = convertView;
            if (group == null) {
                // Divider rows carry no tag, so any tagged recycled view is replaced.
                if (item == null || item.getTag() != null) {
                    item = groupViewHelper.createDividerView();
                }
            } else {
                if (item == null || !(item.getTag() instanceof RowFactory.GroupViewHolder)) {
                    item = groupViewHelper.inflater.inflate(R.layout.group_list_item, parent, false /* attachToRoot */);
                    RowFactory.GroupViewHolder newHolder = new RowFactory.GroupViewHolder();
                    newHolder.indicatorImage = item.findViewById(R.id.indicator_image);
                    newHolder.nameText = (TextView)item.findViewById(R.id.name_text);
                    newHolder.unreadDot = item.findViewById(R.id.unread_dot);
                    newHolder.muteImage = item.findViewById(R.id.mute_image);
                    newHolder.infoImage = item.findViewById(R.id.info_image);
                    item.setTag(newHolder);
                    // The info listener is created once and shared by all rows
                    if (groupViewHelper.infoClickListener == null) {
                        groupViewHelper.infoClickListener = new RecentlyJoinedListener(groupViewHelper);
                    }
                    newHolder.infoImage.setOnClickListener(groupViewHelper.infoClickListener);
                }
                TopicGroup topicGroup = (TopicGroup)group;
                RowFactory.GroupViewHolder holder = (RowFactory.GroupViewHolder)item.getTag();
                holder.nameText.setText(AppUtils.applyEmoji(topicGroup.name));
                holder.unreadDot.setVisibility(topicGroup.hasUnread ? View.VISIBLE : View.GONE);
                holder.muteImage.setVisibility(topicGroup.isMuted ? View.VISIBLE : View.GONE);
                holder.infoImage.setVisibility(topicGroup.id == Integer.MAX_VALUE ? View.VISIBLE : View.GONE);
                holder.indicatorImage.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams)holder.indicatorImage.getLayoutParams();
                // An expanded group gets the helper's top margin and an unrotated indicator; a
                // collapsed one gets zero top margin and the indicator turned -90 degrees.
                layoutParams.setMargins(layoutParams.leftMargin,
                        isExpanded ? groupViewHelper.indicatorTopMargin : 0,
                        layoutParams.rightMargin, layoutParams.bottomMargin);
                holder.indicatorImage.setRotation(isExpanded ? 0.0F : -90.0F);
                // The margin was changed on the existing layout params object, so a layout pass is
                // requested to apply it.
                holder.indicatorImage.requestLayout();
            }
            return item;
        }
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View item = convertView;
        final Topic topic = (Topic)getChild(groupPosition, childPosition);
        // A null child is the placeholder of an empty group, shown with the no-topics layout; only
        // an untagged recycled view is reused for it.
        if (topic == null) {
            if (item == null || item.getTag() != null) {
                item = inflater.inflate(R.layout.no_topics_item, parent, false /* attachToRoot */);
            }
        } else {
            if (item == null || !(item.getTag() instanceof TopicViewHolder)) {
                item = createTopicView(parent);
            }
            bindTopicView(item, topic);
        }
        return item;
    }

    public View createTopicView(ViewGroup parent) {
        final View item = inflater.inflate(R.layout.topic_list_item, parent, false /* attachToRoot */);
        TopicViewHolder holder = new TopicViewHolder();
        holder.pinImage = item.findViewById(R.id.pin_image);
        holder.nameText = (TextView)item.findViewById(R.id.name_text);
        holder.unreadCount = (TextView)item.findViewById(R.id.unread_count_text);
        item.setTag(holder);
        return item;
    }

    public TopicViewHolder bindTopicView(View item, Topic topic) {
        // Clearing the background matters for recycled views that were highlighted for an earlier
        // topic.
        if (topic.id == selectedId) {
            item.setBackgroundResource(R.color.listItemSelectedColor);
        } else {
            item.setBackground(null);
        }
        TopicViewHolder holder = (TopicViewHolder)item.getTag();
        holder.nameText.setText(AppUtils.applyEmoji(topic.name));
        long unreadCount = topic.unreadCount;
        // Zero or negative hides the badge; up to 99 the count is shown as is, and 100 or more
        // shows "99+", so 42 gives "42" and 250 gives "99+".
        if (unreadCount > 0) {
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.unreadCount.setText(unreadCount < 100 ? Long.toString(unreadCount) : "99+");
        } else {
            holder.unreadCount.setVisibility(View.GONE);
        }
        return holder;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Pinned positions and positions past the end have no children.
        if (groupPosition < fixedGroupCount || groups.size() <= groupPosition) {
            return 0;
        }
        TopicGroup group = (TopicGroup)groups.get(groupPosition);
        // A null entry is a divider with no children, while a group with no topics reports one
        // child so the placeholder row appears. For example, a group whose topics list is null
        // reports 1, and getChild then returns null for child 0.
        if (group == null) return 0;
        if (group.topics == null || group.topics.isEmpty()) {
            return 1;
        }
        return group.topics.size();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null for positions past the end, dividers, a missing topic list or a child index
        // past its end, which getChildView shows as the placeholder.
        if (groupPosition >= groups.size()) {
            return null;
        }
        final TopicGroup group = (TopicGroup)groups.get(groupPosition);
        if (group == null) {
            return null;
        }
        final ArrayList<Topic> topics = group.topics;
        if (topics == null || childPosition >= topics.size()) {
            return null;
        }
        return topics.get(childPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition >= groups.size() ? null : groups.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Topic topic = (Topic)getChild(groupPosition, childPosition);
        // The placeholder row's id is 0.
        return topic == null ? 0 : topic.id;
    }

    @Override
    public long getGroupId(int groupPosition) {
        Object group = getGroup(groupPosition);
        // Pinned rows use their topic's id; groups use the negated group id, so group 7 gets -7,
        // and a divider gets 0.
        if (groupPosition < fixedGroupCount) {
            return ((Topic)group).id;
        }
        return group == null ? 0 : -((TopicGroup)group).id;
    }

    @Override
    public boolean hasStableIds() {
        // The ids above are declared stable, so each must keep naming the same row when groups
        // changes.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Placeholder rows cannot be selected.
        return getChild(groupPosition, childPosition) != null;
    }

    /**
     * Cached subviews of a topic row, stored as the row's tag; the tag's type also marks the view
     * as a topic row for reuse.
     */
    public static final class TopicViewHolder {
        public View pinImage;
        public TextView nameText;
        public TextView unreadCount;
    }
}
