/*
 * Uploads a local file by HTTP POST to a URL while an audio/video call is active, and reports
 * progress to that call's remote party through SIP text messages. The static sendFile stores the
 * file path and URL in static fields and shows the screen. On its first resume with a live call
 * session, the screen registers a broadcast receiver and starts one upload thread. The thread
 * reports each stage as a broadcast limited to this package and tagged with a random per-instance
 * token. The receiver updates the views, forwards throttled progress and the final status as
 * messages, and on success or failure unregisters itself and closes the screen. Abort sends a
 * cancel message, interrupts the thread and closes the screen after a short delay.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.IBaseScreen;
import fr.drasatra.screen.IScreenService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.TimerTask;
import java.util.UUID;

import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnMessagingSession;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnTimer;
import org.fenvavia.ngn.utils.NgnUriUtils;

public class ScreenFilePost extends BaseScreen {

    private final static String TAG = ScreenFilePost.class.getCanonicalName();

    /**
     * Static so sendFile can set them before any instance exists; every instance reads them in
     * onCreate, onResume and the upload thread.
     */
    private static String mRemoteUri, mFilename;
    private NgnAVSession mAVSession;
    /**
     * Created only once by scheduleSuicide; non-null means the delayed close is already scheduled.
     */
    private NgnTimer mTimerSuicide;
    private RelativeLayout mRelativeLayout;
    private TextView mTvInfo;
    private TextView mTvByteRange;
    private TextView mTvFileName;
    private TextView mTvRemoteParty;
    private ImageView mIvPreview;
    private ProgressBar mProgressBar;
    private Button mBtAccept;
    private Button mBtAbort;
    /**
     * Non-null also marks that the upload was started, which keeps onResume from starting it
     * again.
     */
    private Thread mPostThread;
    /**
     * Time of the last progress message sent to the remote party, so that at most one goes out per
     * TIME_TO_SEND_MESSAGE_CR.
     */
    public long mLastPostInfo = 0;
    private final String INTENT_POST_STATUS = "djanah.intent.action.httppoststatus";
    private final String EVENT_EXTRA_HTTP_TYPE_STATUS = "status";
    private final String EVENT_EXTRA_HTTP_TYPE_INFO = "info";
    private final String EVENT_EXTRA_HTTP_TYPE_PC = "pc";
    private final String EVENT_EXTRA_HTTP_TYPE_TOKEN = "token";
    /**
     * Each instance gets its own token, and the receiver drops broadcasts carrying any other
     * token.
     */
    private final String mToken = UUID.randomUUID().toString();
    /**
     * Both intervals are in milliseconds: the first paces messages to the remote party, the second
     * paces progress broadcasts.
     */
    private final int TIME_TO_SEND_MESSAGE_CR = 1000;
    private final int TIME_TO_SEND_BROADCAST = 100;

    private enum EventType {
        EVENT_HTTP_TYPE_UNKNOWN,
        EVENT_HTTP_TYPE_STATUS
    }

    private enum EventState {
        HTTP_POST_START,
        HTTP_POST_CONNECTED,
        HTTP_POST_UPLOAD,
        HTTP_POST_SUCCESS,
        HTTP_POST_FAILED,
        HTTP_POST_CANCEL
    }
    /**
     * Registered with registerReceiver and no handler, so onReceive runs on the main thread, where
     * the views are updated.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        long currentTime = 0;
        @Override
        public void onReceive(Context mContext, Intent intent) {
            if (!mToken.equals(intent.getStringExtra(EVENT_EXTRA_HTTP_TYPE_TOKEN))) {
                return;
            }
            String status = intent.getStringExtra(EVENT_EXTRA_HTTP_TYPE_STATUS);
            String info = intent.getStringExtra(EVENT_EXTRA_HTTP_TYPE_INFO);
            int percentage = intent.getIntExtra(EVENT_EXTRA_HTTP_TYPE_PC, 0);
            Log.d(TAG,"Events  action["+intent.getAction()+"] status["+status+"]  info["+info+"] pc[" + percentage + "]");
            // START has no branch and only reaches the log; CANCEL is sent straight as a message
            // by Abort and is never broadcast.
            if (status.equals(EventState.HTTP_POST_CONNECTED.name())) {
                mTvInfo.setText("Connected ");
            } else if (status.equals(EventState.HTTP_POST_UPLOAD.name())) {
                currentTime = System.currentTimeMillis();
                mTvInfo.setText("Sending Content :" + mFilename);
                updateProgressBar(percentage);
                // mLastPostInfo starts at 0, so the first upload event always sends a message;
                // after that, one goes out only once more than 1000 ms have passed, e.g.
                // "HTTP_POST_UPLOAD=42".
                if (mLastPostInfo + TIME_TO_SEND_MESSAGE_CR < currentTime) {
                    SendMessageCR(String.format("%s=%d", status, percentage));
                    mLastPostInfo = currentTime;
                }
            } else if (status.equals(EventState.HTTP_POST_SUCCESS.name())) {
                SendMessageCR(status);
                // The receiver is unregistered on the terminal states, or at destroy if no
                // terminal state arrived first.
                unregisterReceiver(mReceiver);
                return2screen();
            } else if (status.equals(EventState.HTTP_POST_FAILED.name())){
                // The failure text from the thread becomes both the on-screen info and the message
                // suffix after "=".
                if (info != null){
                    mTvInfo.setText(info);
                    SendMessageCR(status+"=" + info);
                }else{
                    SendMessageCR(status);
                }
                unregisterReceiver(mReceiver);
                return2screen();
            }
        }
    };
    /**
     * Runs on mPostThread and talks to the main thread only through buildEvent broadcasts.
     */
    private Runnable mPostFile = new Runnable() {
        @Override
        public void run() {
            int status = 0;
            String response = "";
            Log.d(TAG, "====  start : http post " +
                    mFilename + " -> " + mRemoteUri + "====");

            buildEvent(EventType.EVENT_HTTP_TYPE_STATUS, EventState.HTTP_POST_START, 0, null);
            FileInputStream fileInputStream = null;
            DataOutputStream output = null;
            HttpURLConnection conn = null;
            try {
                File sourceFile = new File(mFilename);
                // The file length feeds setFixedLengthStreamingMode, so the body is streamed with
                // a known Content-Length rather than buffered whole.
                long totalFileSize = sourceFile.length();

                fileInputStream = new FileInputStream(sourceFile);
                conn = (HttpURLConnection) new URL(mRemoteUri).openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setFixedLengthStreamingMode(totalFileSize);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("Content-Description", "File Transfer");
                conn.setRequestProperty("Content-Disposition", "attachment");
                conn.setRequestProperty("Content-Transfer-Encoding", "binary");
                output = new DataOutputStream(conn.getOutputStream());
                buildEvent(EventType.EVENT_HTTP_TYPE_STATUS, EventState.HTTP_POST_CONNECTED, 0, null);

                int bufferLength;
                long totalBuffer = 0;
                long t1 = 0;
                // Each chunk is min(available(), 2048) bytes. The loop runs only while read
                // returns a positive count, and a read of length 0 returns 0, so an empty file
                // sends no body bytes.
                int bufferSize = Math.min(fileInputStream.available(), 2048);
                byte[] buf = new byte[bufferSize];
                bufferLength = fileInputStream.read(buf, 0, bufferSize);
                while (bufferLength > 0) {
                    // An interrupt from Abort or onDestroy returns without a terminal broadcast;
                    // the finally block still closes the streams and disconnects.
                    if (Thread.interrupted()) {
                        return;
                    }
                    long t2 = System.currentTimeMillis();

                    totalBuffer += bufferLength;
                    output.write(buf, 0, bufferLength);

                    // throttle the progress broadcasts
                    if (t1 + TIME_TO_SEND_BROADCAST < t2) {
                        buildEvent(EventType.EVENT_HTTP_TYPE_STATUS, EventState.HTTP_POST_UPLOAD, (int) (100 * totalBuffer / totalFileSize), null);
                        t1 = t2;
                    }
                    bufferSize = Math.min(fileInputStream.available(), 2048);
                    bufferLength = fileInputStream.read(buf, 0, bufferSize);
                }

                // Reading the response code completes the request; the streams are closed
                // afterwards, and the finally block closes them again with errors ignored.
                status = conn.getResponseCode();
                response = conn.getResponseMessage();
                fileInputStream.close();
                output.flush();
                output.close();

                // Only 200 counts as success; any other code, including other 2xx codes, is
                // broadcast as a failure carrying the response message.
                if(status == HttpURLConnection.HTTP_OK) {
                    buildEvent(EventType.EVENT_HTTP_TYPE_STATUS, EventState.HTTP_POST_SUCCESS, 0, "transfert success.");
                    Log.d(TAG,mFilename + " -> " + mRemoteUri + " success ");
                } else {
                    buildEvent(EventType.EVENT_HTTP_TYPE_STATUS, EventState.HTTP_POST_FAILED, 0, response);
                    Log.d(TAG, mFilename + " -> " + mRemoteUri + " failed code[" + status + "] " + response);
                }
            } catch (Exception e) {
                // Any exception (a missing file, a bad URL, an I/O error) becomes a failure event
                // whose info is the exception message, which may be null.
                String errorMsg = e.getMessage();
                Log.d(TAG, mFilename + " -> " + mRemoteUri +" : "+ errorMsg);
                buildEvent(EventType.EVENT_HTTP_TYPE_STATUS, EventState.HTTP_POST_FAILED, 0, errorMsg);
            } finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception ignore) {
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception ignore) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            Log.d(TAG, "====  end : http post " +
                    mFilename + " -> " + mRemoteUri +":"+ status +":" + response);
        }
    };
    /**
     * Runs on the timer thread and hops to the UI thread. It closes the screen only if this screen
     * type is still current, so it does nothing once the user has left.
     */
    private final TimerTask mTimerTaskSuicide = new TimerTask() {
        @Override
        public void run() {
            ScreenFilePost.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IBaseScreen currentScreen = mScreenService.getCurrentScreen();
                    if (currentScreen != null && currentScreen.getType() == SCREEN_TYPE.HTTPPOST_T) {
                        return2screen();
                    }
                }
            });
        }
    };
    private final INgnSipService mSipService;
    public ScreenFilePost() {
        super(SCREEN_TYPE.HTTPPOST_T, TAG);

        // The SIP stack from this engine is what SendMessageCR uses to open message sessions.
        Engine mEngine = (Engine) Engine.getInstance();
        mSipService = mEngine.getSipService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_filetrans_view);

        mRelativeLayout = (RelativeLayout) findViewById(R.id.screen_filetrans_view_relativeLayout);
        mIvPreview= (ImageView) findViewById(R.id.screen_filetrans_view_imageView_preview);
        mProgressBar = (ProgressBar) findViewById(R.id.screen_filetrans_view_progressBar);
        mBtAbort = (Button)findViewById(R.id.screen_filetrans_view_button_abort);
        mTvInfo = (TextView) findViewById(R.id.screen_filetrans_view_textView_info);
        mTvByteRange = (TextView) findViewById(R.id.screen_filetrans_view_textView_byteRange);
        mTvRemoteParty = (TextView) findViewById(R.id.screen_filetrans_view_textView_remoteParty);
        mTvFileName = (TextView) findViewById(R.id.screen_filetrans_view_textView_cname);
        mBtAccept = (Button)findViewById(R.id.screen_filetrans_view_button_accept);

        mTvRemoteParty.setText(mRemoteUri);
        mTvInfo.setText("Sending Content to" + mRemoteUri);
        mBtAbort.setText("Abort");
        mBtAccept.setVisibility(View.GONE);
        mRelativeLayout.setBackgroundResource(R.drawable.grad_bkg_incall);
        // Tells the remote party the upload was cancelled, then stops the upload thread before
        // scheduling the close.
        mBtAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendMessageCR(EventState.HTTP_POST_CANCEL.name());
                if (mPostThread != null){
                    mPostThread.interrupt();
                    mPostThread = null;
                }

                // Background switches to the waiting look, and the screen closes about 1.5 s
                // later.
                scheduleSuicide();
            }
        });

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Stops the upload thread so it does not outlive the screen.
        if (mPostThread != null){
            mPostThread.interrupt();
            mPostThread = null;
        }
        // The receiver may already be unregistered after a terminal state; the
        // IllegalArgumentException from a second unregister is ignored.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignore) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The upload needs a current call session because progress is reported to its remote
        // party; without one, a failure code is sent and the screen is left.
        final long sessionId = NgnAVSession.getCurrentAvId();
        mAVSession = NgnAVSession.getSession(sessionId);
        if (mAVSession == null) {
            Log.e(TAG, String.format("Cannot find audio/video session with id=%s",
                    sessionId));
            SendMessageCR(ScreenMakePicture.CR.PICTURE_FAILED.name());
            mScreenService.return2screen();
            return;
        }

        if(mFilename != null) {
            Uri uri;
            // The preview tries the file path as an image URI and falls back to a document icon if
            // building or loading throws.
            try {
                uri = new Uri.Builder().path(mFilename).build();
                mIvPreview.setImageURI(uri);
            }
            catch (Exception ignore){
                mIvPreview.setImageResource(R.drawable.document_up_128);
            }
        }

        if (!NgnStringUtils.isNullOrEmpty(mFilename)) {
            mTvFileName.setText(mFilename);
        }

        // onResume repeats on every return to the foreground, but the upload starts only once per
        // instance.
        if (mPostThread != null) {
            return;
        }
        updateProgressBar(0);
        mPostThread = new Thread(mPostFile, "httpPostThread");

        // Registered before the thread starts so the first broadcasts are not missed.
        IntentFilter httpPostIntentFilter = new IntentFilter(INTENT_POST_STATUS);
        ScreenFilePost.this.registerReceiver(mReceiver, httpPostIntentFilter);

        mPostThread.start();

    }


    /**
     * Returns true once the intent is broadcast and false when CreateEvent rejects the event type;
     * the percent extra is always attached, info only when non-null.
     */
    private Boolean buildEvent(EventType eventType, EventState eventState, int pc, String info) {
        Boolean _fIsDone = false;
        Intent evtIntent = CreateEvent(eventType, eventState);
        if (evtIntent != null){
            if (info != null){
                evtIntent.putExtra(EVENT_EXTRA_HTTP_TYPE_INFO, info);
            }
            evtIntent.putExtra(EVENT_EXTRA_HTTP_TYPE_PC, pc);
            _fIsDone = Broadcast(evtIntent);
        }

        return _fIsDone;
    }

    /**
     * Only the STATUS type yields an intent, carrying the state name and this instance's token;
     * any other type logs and returns null.
     */
    private Intent CreateEvent(EventType eventType, EventState eventState) {
        Intent evtIntent =new Intent(INTENT_POST_STATUS);
        switch (eventType) {
            case EVENT_HTTP_TYPE_STATUS:
                evtIntent.putExtra(EVENT_EXTRA_HTTP_TYPE_STATUS, eventState.name());
                evtIntent.putExtra(EVENT_EXTRA_HTTP_TYPE_TOKEN, mToken);
                break;
            default:
                Log.e(TAG, " sendEvent unknown type :" + eventType);
                evtIntent = null;
        }
        return evtIntent;
    }

    private Boolean Broadcast(Intent evtIntent) {
        // setPackage limits delivery to receivers in this app.
        evtIntent.setPackage(ScreenFilePost.this.getPackageName());
        ScreenFilePost.this.sendBroadcast(evtIntent);
        return true;
    }

    @Override
    public boolean hasBack() {
        return true;
    }

    @Override
    public boolean back() {
        // This screen is destroyed only when the screen service actually handled the back
        // navigation.
        boolean ret = mScreenService.back();
        if (ret) {
            mScreenService.destroy(getId());
        }
        return ret;
    }

    /**
     * Synchronized with a null check so repeated Abort taps schedule a single close.
     */
    private synchronized void scheduleSuicide() {
        if (mTimerSuicide == null) {
            mRelativeLayout.setBackgroundResource(R.drawable.grad_bkg_termwait);

            mTimerSuicide = new NgnTimer();
            mTimerSuicide.schedule(mTimerTaskSuicide, new Date(new Date().getTime() + 1500));
        }
    }

    private synchronized void updateProgressBar(int percentComplete) {
        // A negative value switches the bar to indeterminate; e.g. 42 shows "42 % " with a
        // determinate bar.
        if (percentComplete >= 0) {
            mProgressBar.setProgress(percentComplete);
            mTvByteRange.setText(String.format("%d %% ", percentComplete));
            mProgressBar.setIndeterminate(false);
        } else {
            mProgressBar.setIndeterminate(true);
        }
    }

    /**
     * Opens a fresh outgoing messaging session to the call's remote party for each message, sends
     * the text with a fixed content type and releases the session afterwards.
     */
    private synchronized boolean SendMessageCR(String result) {
        boolean ret = true;
        NgnMessagingSession messagingSession = null;
        try {
            messagingSession = NgnMessagingSession.createOutgoingSession(mSipService.getSipStack(), mAVSession.getRemotePartyUri());
            ret = messagingSession.sendTextMessage(result, "application/x-make-picture");
            if(!ret) {
                Log.d(TAG, "Send text failed ");
            }
        } catch (Exception e) {
            Log.d(TAG, "Send message failed :" + e.getMessage());
        }

        if (messagingSession != null) {
            NgnMessagingSession.releaseSession(messagingSession);
        }
        return ret;
    }

    /**
     * Returns false, without showing the screen, when makeValidSipUri rejects the address;
     * otherwise it stores the unchanged remoteUri and filename in the static fields and shows the
     * screen.
     */
    static boolean sendFile(String remoteUri, String filename) {
        Log.d(TAG, String.format("Send file[%s] to[%s] ", filename, remoteUri));
        final Engine engine = (Engine) Engine.getInstance();
        final IScreenService mScreenService = engine.getScreenService();

        String validUri = NgnUriUtils.makeValidSipUri(remoteUri);
        if (validUri == null) {
            Log.e(TAG, "failed to normalize sip uri '" + remoteUri + "'");
            return false;
        }

        mFilename = filename;
        mRemoteUri = remoteUri;

        mScreenService.show(ScreenFilePost.class);
        return true;
    }


    /**
     * Navigates back first, then destroys this screen by its id.
     */
    private void return2screen() {
        mScreenService.return2screen();
        mScreenService.destroy(getId());
    }

}
