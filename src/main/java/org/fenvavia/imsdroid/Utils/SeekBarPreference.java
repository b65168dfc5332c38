package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A slider preference from 0 to android:max (60 when not given). The value is saved as a String
 * when the user lets go of the slider or when setValue is called; the label beside the slider
 * shows the value followed by the text given with setText.
 */
@SuppressWarnings("deprecation")
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int DEFAULT_MAX = 60;
    private final int mMax;
    private int mProgress = 0;
    private String mText = "";
    private SeekBar mSeekBar;
    private TextView mValueTextView;

    public SeekBarPreference(Context p_context, AttributeSet p_attrs) {
        super(p_context, p_attrs);
        mMax = p_attrs.getAttributeIntValue(ANDROID_NS, "max", DEFAULT_MAX);
    }

    /**
     * The usual title and summary, with a row holding the slider and its label below them.
     */
    @Override
    protected View onCreateView(ViewGroup p_parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(p_parent));

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        mSeekBar = new SeekBar(getContext());
        row.addView(mSeekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mValueTextView = new TextView(getContext());
        row.addView(mValueTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(row);
        return layout;
    }

    @Override
    protected void onBindView(View p_view) {
        super.onBindView(p_view);
        mSeekBar.setOnSeekBarChangeListener(null);
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(mProgress);
        mSeekBar.setOnSeekBarChangeListener(this);
        mValueTextView.setText(mProgress + " " + mText);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray p_array, int p_index) {
        return p_array.getString(p_index);
    }

    @Override
    protected void onSetInitialValue(boolean p_restorePersistedValue, Object p_defaultValue) {
        String value = p_restorePersistedValue ? getPersistedString(String.valueOf(mProgress)) : (String) p_defaultValue;
        if (value != null) {
            mProgress = Integer.parseInt(value);
            if (!p_restorePersistedValue) {
                persistString(value);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar p_seekBar, int p_progress, boolean p_fromUser) {
        mValueTextView.setText(p_progress + " " + mText);
    }

    @Override
    public void onStartTrackingTouch(SeekBar p_seekBar) {
    }

    /**
     * The value is saved once the user lets go, so a drag sends one change, not one per step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar p_seekBar) {
        mProgress = p_seekBar.getProgress();
        persistString(String.valueOf(mProgress));
    }

    /**
     * The unit shown after the value, e.g. "seconds".
     */
    public void setText(String p_text) {
        mText = p_text;
        notifyChanged();
    }

    /**
     * Moves the slider and saves the value; a value that differs from the saved one reaches the
     * shared preferences listeners.
     */
    public void setValue(String p_value) {
        mProgress = Integer.parseInt(p_value);
        persistString(p_value);
        notifyChanged();
    }

    public int getProgress() {
        return mProgress;
    }
}
