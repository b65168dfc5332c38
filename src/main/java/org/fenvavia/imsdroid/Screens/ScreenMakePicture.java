package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import fr.drasatra.screen.BaseScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnMessagingSession;

/**
 * The picture the remote party asked for during a call (SIP INFO make-picture, ScreenAV.makePicture):
 * the camera takes it, then ScreenFilePost sends it to the label that came with the request. The
 * outcome codes (CR) go back to the remote party as application/x-make-picture messages.
 */
public class ScreenMakePicture extends BaseScreen {
    private static final String TAG = ScreenMakePicture.class.getCanonicalName();
    private static final int REQUEST_PICTURE = 1;

    public enum CR {
        PICTURE_FAILED
    }

    public ScreenMakePicture() {
        super(SCREEN_TYPE.PICTURE_T, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICTURE);
    }

    /**
     * The camera gives the picture as a bitmap ("data"); it is written to a file for the upload.
     * Without a picture the remote party is told PICTURE_FAILED and the call comes back. Either
     * way this screen goes, so that the next request takes a new picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult resultCode=" + resultCode);
        boolean sent = false;
        if (requestCode == REQUEST_PICTURE && resultCode == Activity.RESULT_OK && data != null && data.getParcelableExtra("data") != null) {
            final File picture = new File(getCacheDir(), "picture.jpg");
            try (OutputStream out = new FileOutputStream(picture)) {
                ((Bitmap) data.getParcelableExtra("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                sent = ScreenFilePost.sendFile(getEngine().getSipService().getCurrentPictureFilename(), picture.getPath());
            } catch (Exception e) {
                Log.e(TAG, "Cannot keep the picture: " + e.getMessage());
            }
        }
        if (!sent) {
            final NgnAVSession avSession = NgnAVSession.getSession(NgnAVSession.getCurrentAvId());
            if (avSession != null) {
                final NgnMessagingSession messagingSession = NgnMessagingSession.createOutgoingSession(
                        getEngine().getSipService().getSipStack(), avSession.getRemotePartyUri());
                messagingSession.sendTextMessage(CR.PICTURE_FAILED.name(), "application/x-make-picture");
                NgnMessagingSession.releaseSession(messagingSession);
            }
            mScreenService.return2screen();
        }
        mScreenService.destroy(getId());
    }
}
