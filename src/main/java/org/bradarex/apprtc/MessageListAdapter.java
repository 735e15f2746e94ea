/*
 * Shows a list of chat entries in a RecyclerView, using one of three row layouts chosen by each
 * entry's viewType. getItemViewType reports that type, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder copies the entry's text into the holder's views.
 * Outgoing and incoming rows forward long clicks to a single listener set through
 * setOnLongClickListener; notice rows have no long-click handling.
 */
package org.bradarex.apprtc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list is kept by reference, so the row count and contents follow whatever is in
     * it at bind time.
     */
    private List<UserMessage> messages;
    private View.OnLongClickListener longClickListener;

    public MessageListAdapter(List<UserMessage> messages)
    {
        this.messages = messages;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns TYPE_MESSAGE_OUT, TYPE_MESSAGE_IN or TYPE_NOTICE_IN for the three known row
        // kinds; RecyclerView passes this value to onCreateViewHolder.
        return messages.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserMessage message = messages.get(position);

        // The switch uses the type the holder was created for, which matches the entry's type; any
        // other value binds nothing.
        switch (holder.getItemViewType()) {

            case UserMessage.TYPE_MESSAGE_OUT:
                ((OutgoingMessageHolder) holder).bind(message);
                break;

            case UserMessage.TYPE_MESSAGE_IN:
                ((IncomingMessageHolder) holder).bind(message);
                break;

            case UserMessage.TYPE_NOTICE_IN:
                ((NoticeMessageHolder) holder).bind(message);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == UserMessage.TYPE_MESSAGE_OUT)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.h, parent, false);
            RecyclerView.ViewHolder holder = new OutgoingMessageHolder(view);
            // The listener field is read when the click happens, not here, so it must be set
            // before the first long click on a row.
            holder.itemView.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Forward to the registered listener
                            longClickListener.onLongClick(v);
                            // Returning true consumes the long click whatever the forwarded
                            // listener returns.
                            return true;
                        }
                    });
            return holder;
        }
        else if (viewType == UserMessage.TYPE_MESSAGE_IN)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.g, parent, false);
            RecyclerView.ViewHolder holder = new IncomingMessageHolder(view);
            holder.itemView.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Forward to the registered listener
                            longClickListener.onLongClick(v);
                            return true;
                        }
                    });
            return holder;
        }
        else if (viewType == UserMessage.TYPE_NOTICE_IN)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.i, parent, false);
            RecyclerView.ViewHolder holder = new NoticeMessageHolder(view);
            return holder;
        }

        // Reached only for a viewType other than the three constants.
        return null;
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    /**
     * Shared by every outgoing and incoming row, including rows created before this call.
     */
    public void setOnLongClickListener(View.OnLongClickListener l)
    {
        this.longClickListener = l;
    }

    private class NoticeMessageHolder extends RecyclerView.ViewHolder {
        TextView noticeView;

        NoticeMessageHolder(View itemView) {
            super(itemView);

            noticeView = itemView.findViewById(R.id.g0);
        }


        void bind(UserMessage message) {
            // A notice row shows only the sender field; the body is not displayed.
            noticeView.setText(message.sender);
        }
    }


    private class IncomingMessageHolder extends RecyclerView.ViewHolder {
        TextView senderView;
        TextView bodyView;

        IncomingMessageHolder(View itemView) {
            super(itemView);

            senderView = itemView.findViewById(R.id.g0);
            bodyView = itemView.findViewById(R.id.h0);

        }


        void bind(UserMessage message) {
            senderView.setText(message.sender);
            bodyView.setText(message.body);
        }
    }

    private class OutgoingMessageHolder extends RecyclerView.ViewHolder {
        TextView senderView;
        TextView bodyView;

        OutgoingMessageHolder(View itemView) {
            super(itemView);

            senderView = itemView.findViewById(R.id.g0);
            bodyView = itemView.findViewById(R.id.h0);

        }

        void bind(UserMessage message) {
            senderView.setText(message.sender);
            bodyView.setText(message.body);
        }
    }

    /**
     * One chat entry; viewType must hold one of the three constants below for the entry to get a
     * row layout.
     */
    public static class UserMessage {
        public static final int TYPE_MESSAGE_OUT = 1;
        public static final int TYPE_MESSAGE_IN = 2;
        public static final int TYPE_NOTICE_IN = 3;

        public String sender;
        public String body;
        public int viewType;

    }
}
