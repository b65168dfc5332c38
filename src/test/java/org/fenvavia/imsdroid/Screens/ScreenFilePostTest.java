/*
 * Covers a picture the other side asks for during a video call. FarEnd sends an
 * application/x-make-picture INFO carrying an upload URL, and the app opens ScreenMakePicture,
 * which sends out an image-capture intent. The test feeds back the camera's result by calling
 * onActivityResult. It then checks the upload stored in ServiceStandIn and the report MESSAGEs
 * that FarEnd received.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.fenvavia.tinyWRAP.FarEnd;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.ServiceStandIn;

/** A picture the far end asks for during a call: taken, uploaded, its progress told by SIP MESSAGE. */
@RunWith(AppRunner.class)
public class ScreenFilePostTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void askedPictureIsUploadedWithItsProgressSentToTheFarEnd() {
        final ScreenAV call = inCall();

        // The URL ends with a NUL byte. Its last path segment, bob-1.jpg, is the key the upload is
        // later looked up by.
        FarEnd.sendInfo("application/x-make-picture", "https://mobapp.service.example/upload/bob-1.jpg\0".getBytes(StandardCharsets.UTF_8));

        final ScreenMakePicture camera = app.awaitScreen(ScreenMakePicture.class);
        // The last intent the app sent outside must be the image-capture request.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, app.outside.get(app.outside.size() - 1).getAction());
        // A 64×48 bitmap under the "data" extra is the thumbnail form in which an image-capture
        // intent returns its picture.
        answer(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

        // Once the result is handled, the call screen is back on top.
        app.await(() -> app.screen() == call);
        assertTrue(ServiceStandIn.start().uploads.get("bob-1.jpg").length > 0);
        // Reports arrive as separate MESSAGEs: the first must be an HTTP_POST_UPLOAD= progress
        // line, and HTTP_POST_SUCCESS must appear among them.
        app.await(() -> reports().contains("HTTP_POST_SUCCESS"));
        assertTrue(reports().toString(), reports().get(0).startsWith("HTTP_POST_UPLOAD="));
    }

    @Test
    public void pictureNotTakenIsReportedAsFailed() {
        final ScreenAV call = inCall();
        FarEnd.sendInfo("application/x-make-picture", "https://mobapp.service.example/upload/bob-2.jpg\0".getBytes(StandardCharsets.UTF_8));

        answer(app.awaitScreen(ScreenMakePicture.class), Activity.RESULT_CANCELED, null);

        app.await(() -> app.screen() == call);
        // A cancelled capture gives exactly one report, PICTURE_FAILED, and nothing is uploaded.
        assertEquals(List.of("PICTURE_FAILED"), reports());
        assertNull(ServiceStandIn.start().uploads.get("bob-2.jpg"));
    }

    /** Alice answers Bob's video call; returns the call screen once they talk. */
    private ScreenAV inCall() {
        app.signIn("alice", "Alice2024pw");
        FarEnd.incomingCall("sip:bob@sip.service.example", twrap_media_type_t.twrap_media_audio_video_t140);
        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        call.findViewById(R.id.view_call_trying_imageButton_pick).performClick();
        // The real-time text field is awaited as the sign that the answered call's layout is
        // shown.
        app.await(() -> call.findViewById(R.id.chat_local_realtime_text) != null);
        return call;
    }

    /** The camera app gives its result, which Main hands to the screen that asked for it. */
    private void answer(ScreenMakePicture camera, int resultCode, Intent data) {
        // onActivityResult is called by reflection with request code 1 and the given result code
        // and intent.
        ReflectionHelpers.callInstanceMethod(camera, "onActivityResult", ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
    }

    /** The picture reports (application/x-make-picture MESSAGEs) the far end received. */
    private static List<String> reports() {
        final List<String> reports = new ArrayList<>();
        // Only MESSAGEs of the picture content type are kept, decoded as UTF-8, in the order
        // received.
        for (FarEnd.Message message : FarEnd.getMessagesReceived()) {
            if ("application/x-make-picture".equals(message.contentType)) {
                reports.add(new String(message.content, StandardCharsets.UTF_8));
            }
        }
        return reports;
    }
}
