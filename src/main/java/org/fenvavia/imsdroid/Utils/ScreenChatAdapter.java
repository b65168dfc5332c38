package org.fenvavia.imsdroid.Utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.drasatra.djanah.R;

import java.util.ArrayList;

import org.fenvavia.imsdroid.Screens.ScreenInCallModel;
import org.fenvavia.ngn.services.INgnConfigurationService;

/**
 * The lines of a call's real-time text history ("Me text" / "You text"), one row each, in the chat
 * font size and colours of the settings: the first colour set for my lines, the second for the
 * other party's.
 */
public class ScreenChatAdapter extends BaseAdapter {
    protected final ScreenInCallModel mModel;
    protected final ArrayList<String> mLines;

    public ScreenChatAdapter(ScreenInCallModel model, ArrayList<String> lines) {
        mModel = model;
        mLines = lines;
    }

    @Override
    public int getCount() {
        return mLines.size();
    }

    @Override
    public Object getItem(int position) {
        return mLines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView textView = (convertView instanceof TextView) ? (TextView) convertView : new TextView(mModel.getMainContext());
        final String line = mLines.get(position);
        final INgnConfigurationService config = mModel.getConfigurationService();
        final boolean mine = line.startsWith(mModel.getString(R.string.chat_me));
        textView.setText(line);
        textView.setTextSize(config.getFloat("IVES_TCHAT_FONT_SIZE.", 14));
        textView.setTextColor((int) config.getLong(mine ? "IVES_TCHAT_FONT_COLOR." : "IVES_SECOND_TCHAT_FONT_COLOR.", -16777216L));
        textView.setBackgroundColor((int) config.getLong(mine ? "IVES_TCHAT_FONT_BACK_COLOR." : "IVES_SECOND_TCHAT_FONT_BACK_COLOR.", 4294967295L));
        return textView;
    }
}
