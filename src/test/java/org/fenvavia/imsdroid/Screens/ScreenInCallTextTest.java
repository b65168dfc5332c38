/*
 * Checks real-time text during calls. Text typed in the call screen reaches FarEnd, and FarEnd's
 * T.140 text appears in the chat list. The tests cover chat styling from settings, backspace and
 * line ends on both sides, a draft sent from a booking-page link once the call is answered, and an
 * SMS received during the call. The chat is read through its adapter by the lines helper, where
 * the other side's lines start with "You" and local ones with "Me".
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.djanah.R;
import fr.drasatra.engine.Engine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.tinyWRAP.FarEnd;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Real-time text (T140) in the call screen's views, with the SIP stand-in playing the far end. */
@RunWith(AppRunner.class)
public class ScreenInCallTextTest {
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void typedTextReachesTheFarEndAndItsTextShowsInTheChat() {
        final ScreenTabDialer dialer = (ScreenTabDialer) app.signIn("alice", "Alice2024pw");
        // the chat as the settings page stores it: large, white on black
        final INgnConfigurationService settings = Engine.getInstance().getConfigurationService();
        // The settings keys end with a dot. The font size is in sp and is checked below as the
        // pixel size divided by scaledDensity.
        settings.putFloat("IVES_TCHAT_FONT_SIZE.", 22, true);
        // Colors are stored as ARGB longs: opaque white text on an opaque black background.
        settings.putLong("IVES_SECOND_TCHAT_FONT_COLOR.", 0xFFFFFFFFL, true);
        settings.putLong("IVES_SECOND_TCHAT_FONT_BACK_COLOR.", 0xFF000000L, true);
        FarEnd.setAutoAnswer(true);
        dialer.findViewById(R.id.keypad_btn_5).performClick();
        dialer.findViewById(R.id.body_call_btn).performClick();
        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        final EditText compose = app.await(() -> (EditText) call.findViewById(R.id.chat_local_realtime_text));
        // sendT140 is passed to await, so it is retried until it returns true.
        app.await(() -> FarEnd.sendT140("Ça va, Zoé ?"));
        final ListView chat = call.findViewById(R.id.screen_chat_listView);
        app.await(() -> lines(chat).equals(Arrays.asList("You Ça va, Zoé ?")));
        final TextView row = (TextView) chat.getAdapter().getView(0, null, chat);
        // The text size in pixels divided by scaledDensity must give back the 22 set above, within
        // 0.01.
        assertEquals(22, row.getTextSize() / row.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(Color.WHITE, row.getCurrentTextColor());
        assertEquals(Color.BLACK, ((ColorDrawable) row.getBackground()).getColor());

        // The text is appended in two parts, and Enter ends the line, which FarEnd receives as
        // "Très bien\n".
        compose.append("Très");
        compose.append(" bien");
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertEquals("Très bien\n", FarEnd.getT140Received());
        assertEquals(Arrays.asList("You Ça va, Zoé ?", "Me Très bien"), lines(chat));
    }

    @Test
    public void textCallShowsBothSidesInItsChat() {
        app.signIn("alice", "Alice2024pw");
        FarEnd.incomingCall("sip:bob@sip.service.example", twrap_media_type_t.twrap_media_t140);
        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        call.findViewById(R.id.view_call_trying_imageButton_pick).performClick();
        final EditText compose = app.await(() -> (EditText) call.findViewById(R.id.screen_chat_extended_editText_compose));
        final ListView chat = call.findViewById(R.id.screen_chat_listView);

        compose.append("Allô ");
        compose.append("Bob");
        // "Allô Bob" has 8 characters, so deleting the range 7 to 8 removes the final "b" and
        // leaves "Allô Bo" to send.
        compose.getText().delete(7, 8);
        compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        FarEnd.sendT140("Oui, c'est Bob");
        // The other side erases its final "b" and types it again, then CR LF ends the line, so the
        // chat shows "Oui, c'est Bob".
        FarEnd.sendT140(tmedia_t140_data_type_t.tmedia_t140_data_type_backspace);
        FarEnd.sendT140("b");
        FarEnd.sendT140(tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf);

        // The chat starts with a "You Connected" line, so three lines mean both sides' text has
        // arrived.
        app.await(() -> lines(chat).size() >= 3);
        assertEquals("Allô Bo\n", FarEnd.getT140Received());
        assertEquals(Arrays.asList("You Connected", "Me Allô Bo", "You Oui, c'est Bob"), lines(chat));
    }

    @Test
    public void draftOfACallLinkGoesOutOnceTheCallIsAnswered() {
        app.signIn("bob", "Bobby2024pw");
        ((Activity) app.screen()).findViewById(R.id.booking_icon_container).performClick();
        final WebView page = app.awaitScreen(ScreenTabBooking.class).findViewById(R.id.activity_screen_tab_messaging_webview);
        FarEnd.setAutoAnswer(true);

        // The booking page's link is handed to its WebViewClient as if the page had loaded it: num
        // is the number to call and sendText the draft to send.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "djanah://num=33100001&sendText=Bonjour, je suis sourde et j'appelle pour l'été.");

        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        app.await(() -> FarEnd.getT140Received().length() > 50);
        // The draft goes out in two lines. The first, "Bonjour, je suis sourde et j'a", is 30
        // characters and the second is 18; with a CR LF after each, the total is 52, which is why
        // the wait above looks for more than 50.
        assertEquals("Bonjour, je suis sourde et j'a\r\nppelle pour l'été.\r\n", FarEnd.getT140Received());
        final ListView chat = call.findViewById(R.id.screen_chat_listView);
        app.await(() -> lines(chat).equals(Arrays.asList("Me Bonjour, je suis sourde et j'a", "Me ppelle pour l'été.")));
        // The draft held by the external-command service is emptied once it has been sent.
        app.await(() -> Engine.getInstance().getExtCmdService().getExtCmdSendText().isEmpty());
    }

    @Test
    public void smsDuringTheCallIsAcknowledgedAndShowsInTheChat() {
        app.signIn("alice", "Alice2024pw");
        FarEnd.incomingCall("sip:bob@sip.service.example", twrap_media_type_t.twrap_media_t140);
        final ScreenAV call = app.awaitScreen(ScreenAV.class);
        call.findViewById(R.id.view_call_trying_imageButton_pick).performClick();
        final ListView chat = app.await(() -> (ListView) call.findViewById(R.id.screen_chat_listView));

        // The SMS arrives as a SIP MESSAGE of 3GPP SMS type with message reference 7, which the
        // acknowledgement must echo.
        FarEnd.sendMessage("sip:+33100000099@sip.service.example", "application/vnd.3gpp.sms", smsDeliver(7, "Réunion à 10h"));

        app.await(() -> lines(chat).equals(Arrays.asList("You Connected", "You Réunion à 10h")));
        final FarEnd.Message ack = FarEnd.getMessagesReceived().stream()
                .filter(m -> "application/vnd.3gpp.sms".equals(m.contentType)).findFirst().get();
        assertEquals("sip:+33100000099@sip.service.example", ack.to);
        assertEquals(2, ack.content[0]); // RP-ACK from the phone
        assertEquals(7, ack.content[1]); // to the message 7
    }

    /** An RP-DATA (network to phone, reference mr) holding an SMS-DELIVER from +33612345678, in UCS-2. */
    private static byte[] smsDeliver(int mr, String text) {
        // The text is UCS-2, as big-endian UTF-16: "Réunion à 10h" (13 characters) gives 26 bytes,
        // and that count is written just before them.
        final byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        final ByteArrayOutputStream tpdu = new ByteArrayOutputStream();
        tpdu.writeBytes(new byte[] {0x04, 11, (byte) 0x91, 0x33, 0x16, 0x32, 0x54, 0x76, (byte) 0xF8, 0x00, 0x08});
        tpdu.writeBytes(new byte[7]); // time stamp
        tpdu.write(ud.length);
        tpdu.writeBytes(ud);
        final ByteArrayOutputStream rp = new ByteArrayOutputStream();
        // The RP header holds the message reference second and the TPDU length last, so the TPDU
        // must be complete before this line.
        rp.writeBytes(new byte[] {1, (byte) mr, 0, 0, (byte) tpdu.size()});
        rp.writeBytes(tpdu.toByteArray());
        return rp.toByteArray();
    }

    /** The chat's lines as it shows them (its rows, without the blank footer). */
    private static List<String> lines(ListView chat) {
        final List<String> lines = new ArrayList<>();
        // A chat with no adapter yields an empty list. Each row is rendered with getView to read
        // the text it shows.
        for (int i = 0; chat.getAdapter() != null && i < chat.getAdapter().getCount(); i++) {
            if (chat.getAdapter().getItem(i) != null) {
                lines.add(((TextView) chat.getAdapter().getView(i, null, chat)).getText().toString());
            }
        }
        return lines;
    }
}
