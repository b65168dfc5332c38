package org.fenvavia.imsdroid.Utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.drasatra.djanah.R;

import java.util.ArrayList;

import org.fenvavia.imsdroid.Screens.ScreenInCallModel;

/**
 * The history of an audio and text call: text lines as in ScreenChatAdapter, and the signal-level
 * lines ("You 42") as a speaking bubble whose length follows the level (0 to 100).
 */
public class ScreenChatAdapterAudioBubble extends ScreenChatAdapter {

    public ScreenChatAdapterAudioBubble(ScreenInCallModel model, ArrayList<String> lines) {
        super(model, lines);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView textView = (TextView) super.getView(position, convertView, parent);
        final String line = mLines.get(position);
        final int space = line.lastIndexOf(' ');
        final String level = line.substring(space + 1);
        // Only a bare title before the level: a text line ending in a number stays text.
        final String title = space > 0 ? line.substring(0, space) : "";
        if ((title.equals(mModel.getString(R.string.chat_me)) || title.equals(mModel.getString(R.string.chat_you)))
                && level.matches("\\d{1,3}")) {
            final StringBuilder bubble = new StringBuilder(title).append(" ((");
            for (int i = 0; i < Math.min(Integer.parseInt(level), 100) / 10; i++) {
                bubble.append('\u25AE');
            }
            textView.setText(bubble.append("))"));
        }
        return textView;
    }
}
