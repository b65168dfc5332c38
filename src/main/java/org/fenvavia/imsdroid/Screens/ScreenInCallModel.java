/*
 * Keeps the real-time text (T.140) chat state for the in-call screen: the local line being typed,
 * the remote line being received, and one shared history list of both sides' lines. Text chunks
 * and control commands (line end, backspace) all pass through manageChatInput. It edits the
 * matching buffer and history, then returns the type flags; CHAT_TYPE_HISTORY is added when a line
 * closes. Remote text is mirrored into history as it arrives, while local text enters history only
 * at line end. The other getters delegate to the owning ScreenAV, which also serves as the Context
 * and Activity.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import fr.drasatra.djanah.R;

import java.util.ArrayList;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;

public class ScreenInCallModel {
    private static final String TAG = ScreenInCallModel.class.getCanonicalName();
    private ScreenAV mDataSrc;

    /**
     * Unfinished lines for each side; each is cleared when that side sends a line end.
     */
    private StringBuilder mLocalRTT = null;
    private StringBuilder mRemoteRtt = null;
    /**
     * Ordered history of both sides, each entry prefixed with the localized speaker label and a
     * space; getHistoryRTT hands out this same list.
     */
    private ArrayList<String> mRttHistoryBackup = null;

    /**
     * Backspace marker used only inside this class; updateT140Data(String) strips non-printable
     * characters, so a DEL can only come from the command overloads.
     */
    public static final char DEL = (char) 8;
    public static final char SPACE = (char) 32;

    /**
     * Bit flags, combined with | and tested with &; a remote line end returns 2 | 4 = 6.
     */
    public static final int CHAT_TYPE_LOCAL = 1;
    public static final int CHAT_TYPE_REMOTE = 2;
    public static final int CHAT_TYPE_HISTORY = 4;

    /**
     * History index of the remote line now being received, set when that line's first chunk is
     * added.
     */
    private int lastRemotePosition;
    /**
     * True once the current remote line has its history entry; reset by a remote line end.
     */
    private boolean alreadyAddedToHistory = false;
    /**
     * Limits signal-level entries to one per line; a line end from either side resets it.
     */
    private boolean signalLevelAlreadyAddedToHistory = false;

    private final INgnConfigurationService mConfigurationService;
    /**
     * Read once here; when it is Audio, remote text chunks are ignored.
     */
    private NgnMediaType mRemotePreferredMediaPresentation;
    private String callTimer;

    public ScreenInCallModel(ScreenAV MainModel) {
        mDataSrc = MainModel;
        mRttHistoryBackup = new ArrayList<>();
        mLocalRTT = new StringBuilder();
        mRemoteRtt = new StringBuilder();
        lastRemotePosition = 0;
        mConfigurationService = NgnEngine.getInstance().getConfigurationService();
        // Falls back to "AudioVideoT140" when the setting is absent.
        String mediaType = mConfigurationService.getString("IVES_REMOTE_PREFERRED_MEDIA_PRESENTATION.", "AudioVideoT140");
        mRemotePreferredMediaPresentation = NgnMediaType.String2NgnMediaType(mediaType);
    }

    public LayoutInflater getInflater() {
        return mDataSrc.getDInflater();
    }

    public String getRemotePartyDisplayName() {
        return mDataSrc.getDRemotePartyDisplayName();
    }

    public Bitmap getRemotePartyPhoto() {
        return mDataSrc.getDRemotePartyPhoto();
    }

    public NgnAVSession getAVSession() {
        return mDataSrc.getDAVSession();
    }

    public RelativeLayout getMainLayout() {
        return mDataSrc.getDMainLayout();
    }

    public boolean getIsVideoCall() {
        return mDataSrc.getDIsVideoCall();
    }

    public NgnMediaType getMediaType() {
        // Falls back to AudioVideoT140 when there is no source or it has no media type.
        return mDataSrc != null && mDataSrc.getDMediaType() != null
                ? mDataSrc.getDMediaType() : NgnMediaType.AudioVideoT140;
    }

    public String getRemoteURI() {
        return mDataSrc.getmRemoteURI();
    }

    public INgnConfigurationService getConfigurationService() {
        return mDataSrc.getDConfigurationService();
    }

    public int getLastRotation() {
        return mDataSrc.getDLastRotation();
    }

    public int getTerminalRotation() {
        return mDataSrc.getDTerminalRotation();
    }

    public int getSelectContent() {
        return mDataSrc.getDSelectContent();
    }

    public Object getSystemService(String name) {
        return mDataSrc.getSystemService(name);
    }

    /**
     * Text entry point. Filters out everything that isn't printable, including backspace and line
     * breaks, so those only arrive through the command overloads. Remote text is dropped when
     * the preferred presentation is Audio. Returns the possibly widened type, or 0 when nothing
     * was handled.
     */
    public int updateT140Data(int type, String p_data) {
        if (p_data != null) {
            Log.v(TAG, "[t140/updateT140Data] type[" + type + "] data[" + p_data + "]");
            // (?U): \p{Print} of every script, so accented and other non-ASCII letters stay.
            p_data = p_data.replaceAll("(?U)[^\\p{Print}]", "");
            // A type with both bits set takes this branch but is then treated as remote, since
            // manageChatInput checks the remote bit last.
            if ((type & ScreenInCallModel.CHAT_TYPE_LOCAL) != 0) {
                return manageChatInput(type, p_data);
            }  else if ((type & ScreenInCallModel.CHAT_TYPE_REMOTE) != 0 && mRemotePreferredMediaPresentation != NgnMediaType.Audio) {
                return manageChatInput(type, p_data);
            }
        }
        return 0;
    }

    /**
     * CR, LF and CR+LF all become one "\n" line end, and backspace becomes DEL; any other command
     * returns 0 and changes nothing.
     */
    public int updateT140Data(int type, int p_dataType) {
        Log.v(TAG, "[t140/updateT140Data] received chat command [" + p_dataType + "]");

        if (p_dataType == tmedia_t140_data_type_t.tmedia_t140_data_type_cr.swigValue() ||
                p_dataType == tmedia_t140_data_type_t.tmedia_t140_data_type_lf.swigValue() ||
                p_dataType == tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf.swigValue()) {
            return manageChatInput(type, "\n");
        } else if (p_dataType == tmedia_t140_data_type_t.tmedia_t140_data_type_backspace.swigValue()) {
            return manageChatInput(type, String.valueOf(DEL));
        }
        return 0;
    }

    /**
     * Only backspace is repeated, once per count. The result is the flags of the last call, or 0
     * when the count is zero or the command is something else.
     */
    public int updateT140DataWithCommands(int type, int p_dataType, int numberOfCommands) {
        Log.v(TAG, "[t140/updateT140Data] received chat command [" + p_dataType + "]");
        int flag = 0;

        if (p_dataType == tmedia_t140_data_type_t.tmedia_t140_data_type_backspace.swigValue()) {
            for (int i = 0; i < numberOfCommands; i++) {
                flag = manageChatInput(type, String.valueOf(DEL));
            }
        }
        return flag;
    }

    /**
     * The remote bit overrides the local one when choosing the buffer and label; title feeds the
     * history prefix.
     */
    public int manageChatInput(int type, String p_chatLine) {
        boolean isInput = (type & ScreenInCallModel.CHAT_TYPE_LOCAL) != 0;
        String title = "?";
        StringBuilder buffer = null;
        if (isInput) {
            title = mDataSrc.getString(R.string.chat_me);
            buffer = mLocalRTT;
        }
        if ((type & ScreenInCallModel.CHAT_TYPE_REMOTE) != 0) {
            title = mDataSrc.getString(R.string.chat_you);
            buffer = mRemoteRtt;
        }

        Log.v(ScreenInCallModel.TAG, "[t140/manageChatInput>>] " + title + " Chat line type[" + type + "] Text["
                + p_chatLine + "]");

        if ((type & ScreenInCallModel.CHAT_TYPE_REMOTE) != 0) {
            // A chunk containing "\n" anywhere closes the line, and its other characters are not
            // appended.
            if (!p_chatLine.contains("\n")) {
                // A DEL anywhere in the chunk removes exactly one character, and the chunk's other
                // text is dropped.
                if (p_chatLine.contains(String.valueOf(DEL))) {
                    if (buffer.length() > 0) {
                        Log.d(ScreenInCallModel.TAG, "[t140/manageChatInput] received command DEL");
                        // The history entry and the buffer lose the same last character so they
                        // stay in step. Example: buffer "ab", entry "<label> ab" becomes buffer
                        // "a", entry "<label> a".
                        String lineContainer = mRttHistoryBackup.get(lastRemotePosition);
                        String modifiedLine = lineContainer.substring(0, lineContainer.length() - 1);
                        mRttHistoryBackup.set(lastRemotePosition, modifiedLine);
                        buffer.setLength(buffer.length() - 1);
                    }
                } else {
                    // The first chunk of a line creates its entry, and later chunks extend that
                    // entry. Example: "he" then "llo" give one entry "<label> hello".
                    if (!alreadyAddedToHistory) {
                        mRttHistoryBackup.add(title + " " + p_chatLine);
                        lastRemotePosition = mRttHistoryBackup.size() - 1;
                        alreadyAddedToHistory = true;
                        type = type | ScreenInCallModel.CHAT_TYPE_REMOTE;
                    } else {
                        String lineContainer = mRttHistoryBackup.get(lastRemotePosition);
                        lineContainer = lineContainer + p_chatLine;
                        mRttHistoryBackup.set(lastRemotePosition, lineContainer);
                    }

                    buffer.append(p_chatLine);
                }
            } else {
                Log.d(ScreenInCallModel.TAG, "[t140/manageChatInput] Recv command lf : add to history[" + buffer.toString() + "]");
                // The remote line is already in history, so a line end only clears the buffer and
                // the per-line flags.
                buffer.setLength(0);
                alreadyAddedToHistory = false;
                signalLevelAlreadyAddedToHistory = false;
                type = type | ScreenInCallModel.CHAT_TYPE_HISTORY;
            }
        } else { // Local Buffer Case
            // Local edits change only the buffer; history sees the line at its end.
            if (!p_chatLine.contains("\n")) {
                if (p_chatLine.contains(String.valueOf(DEL))) {
                    if (buffer.length() > 0) {
                        Log.d(ScreenInCallModel.TAG, "[t140/manageChatInput] received command DEL");
                        buffer.setLength(buffer.length() - 1);
                    }
                } else {
                    buffer.append(p_chatLine);
                }
            } else {
                Log.d(ScreenInCallModel.TAG, "[t140/manageChatInput] Recv Locale command lf add to history[" + buffer.toString() + "]");
                // Adds the whole finished line at once, even when empty, giving "<label> ".
                mRttHistoryBackup.add(title + " " + buffer.toString());
                buffer.setLength(0);
                // alreadyAddedToHistory is left alone, so a remote line in progress keeps
                // extending its entry.
                signalLevelAlreadyAddedToHistory = false;
                type = type | ScreenInCallModel.CHAT_TYPE_HISTORY;
            }
        }

        Log.v(ScreenInCallModel.TAG, "[t140/manageChatInput<<] " + title + " now Text[" + buffer.toString() + " / "
                + p_chatLine.toString() + "]");

        return type;
    }

    /**
     * Unlike updateT140Data, this does not check the preferred presentation.
     */
    public int updateT140DataWithSignalLevel(int type, String p_data) {
        if (p_data != null) {
            p_data = p_data.replaceAll("(?U)[^\\p{Print}]", "");
            return manageChatInputWithSignalLevel(type, p_data);
        }
        return 0;
    }


    /**
     * Adds the chunk as its own history entry, at most once per line; later calls are ignored
     * until manageChatInput handles a line end. The flag is shared, so one side's entry blocks the
     * other side's entry until then.
     */
    public int manageChatInputWithSignalLevel(int type, String p_chatLine) {
        String title = "?";
        StringBuilder buffer = null;
        boolean isInput = (type & ScreenInCallModel.CHAT_TYPE_LOCAL) != 0;
        if (isInput) {
            title = mDataSrc.getString(R.string.chat_me);
            buffer = mLocalRTT;
        }
        if ((type & ScreenInCallModel.CHAT_TYPE_REMOTE) != 0) {
            title = mDataSrc.getString(R.string.chat_you);
            buffer = mRemoteRtt;
        }

        Log.v(ScreenInCallModel.TAG, "[t140/manageChatInputWithSignalLevel>>] " + title + " Chat line type[" + type + "] Text["
                + p_chatLine + "]");

        if ((type & ScreenInCallModel.CHAT_TYPE_REMOTE) != 0) {
            if (!signalLevelAlreadyAddedToHistory) {
                mRttHistoryBackup.add(title + " " + p_chatLine);
                signalLevelAlreadyAddedToHistory = true;
            }
        } else { // Local Buffer
            if ((type & ScreenInCallModel.CHAT_TYPE_LOCAL) != 0 && !signalLevelAlreadyAddedToHistory) {
                Log.d(TAG, " ADD TO HISTORY ");
                mRttHistoryBackup.add(title + " " + p_chatLine);
                signalLevelAlreadyAddedToHistory = true;
            }
        }

        Log.v(ScreenInCallModel.TAG, "[t140/manageChatInputWithSignalLevel<<] " + title + " now Text[" + buffer.toString() + " / "
                + p_chatLine.toString() + "]");

        return type;
    }

    /**
     * Stored as given; getCallTimer returns null until the first update.
     */
    public void updateTimer(String timer) {
        callTimer = timer;
    }

    public String getCallTimer() {
        return callTimer;
    }

    public String getLocalRTT() {
        return mLocalRTT.toString();
    }

    public String getRemoteRTT() {
        return mRemoteRtt.toString();
    }

    /**
     * Returns the live list, so the caller sees later additions and any changes it makes affect
     * this model.
     */
    public ArrayList<String> getHistoryRTT() {
        return mRttHistoryBackup;
    }

    public String getString(int resId) {
        return mDataSrc.getString(resId);
    }

    /**
     * The same ScreenAV object is returned here and by getMainActivity.
     */
    public Context getMainContext() {
        return mDataSrc;
    }

    public Activity getMainActivity() {
        return mDataSrc;
    }

    public String getDraftText() {
        return mDataSrc.getDraftText();
    }
}
