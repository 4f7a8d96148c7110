/*
 * A RecyclerView adapter over a fixed array of emoji strings, with one text cell per entry. Each
 * bound cell gets a click listener that hands its string to the OnInput set through setOnInput;
 * FragmentEmoji registers itself there. The array is kept as given, and its length is the item
 * count.
 */
package com.velvatia.myemoji.adpater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatia.myemoji.R;
import com.velvatia.myemoji.listener.OnInput;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {
    private static final String TAG = EmojiAdapter.class.getSimpleName();
    private OnInput mListener;
    private Context mContext;
    private String mListEmoji[];

    public void setOnInput(OnInput mListener) {
        this.mListener = mListener;
    }

    public EmojiAdapter(Context context, String[] listEmoji) {
        mContext = context;
        mListEmoji = listEmoji;
    }

    @NonNull
    @Override
    public EmojiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_emoji, parent, false);
        return new EmojiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EmojiViewHolder holder, @SuppressLint("RecyclerView") int position) {
        holder.txtEmoji.setText(mListEmoji[position]);

        // A new listener is set on every bind, replacing the one from the cell's previous
        // position; clicks before setOnInput is called are ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    Log.e(TAG, "adapter click: " );
                    mListener.input(mListEmoji[position]);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListEmoji.length;
    }

    /**
     * Caches the text view so each bind skips a view lookup.
     */
    public class EmojiViewHolder extends RecyclerView.ViewHolder {
        private TextView txtEmoji;

        public EmojiViewHolder(@NonNull View itemView) {
            super(itemView);
            txtEmoji = itemView.findViewById(R.id.txt_emoji);
        }

    }
}
