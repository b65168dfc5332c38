/*
 * Sends hand-written provisioning answers straight into Provisioning's private parseDoc by
 * reflection and checks what lands in the configuration service. MANDATORY holds the five tags an
 * answer needs. Without one of them the whole answer is refused and nothing is stored, not even
 * the tags that were present. With all five, optional tags set the transport, SRTP and prepaid
 * state. A second answer in the same test shows that absent or zero tags restore defaults rather
 * than keep earlier values.
 */
package org.fenvavia.imsdroid.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.drasatra.djanah.AppRule;
import fr.drasatra.djanah.AppRunner;
import fr.drasatra.engine.Engine;

import java.lang.reflect.Method;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;
import org.fenvavia.tinyWRAP.tmedia_srtp_type_t;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The provisioning answer's rules, as Provisioning parses and applies it (ProXMLHandler). */
@RunWith(AppRunner.class)
public class ProvisioningTest {
    /**
     * Display name, SIP number, domain, proxy and port; the IMPU and port checked below are
     * derived from these values.
     */
    private static final String MANDATORY = "<displayName>Ann</displayName><sipNumber>1001</sipNumber>"
            + "<domaine>sip.test</domaine><proxy>proxy.test</proxy><port>5070</port>";

    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void aMissingMandatoryTagRefusesTheWholeAnswer() throws Exception {
        // Only the domaine tag is removed, while a hashTemp is still sent.
        assertFalse(apply("<prov>" + MANDATORY.replace("<domaine>sip.test</domaine>", "") + "<hashTemp>h1</hashTemp></prov>"));

        assertNull(config().getString("IDENTITY_IMPI.", null));
        // Neither the identity nor the hashTemp from that answer is stored: a refused answer
        // writes nothing.
        assertNull(config().getString("IVES_HASHTEMP.", null));
    }

    @Test
    public void transportSrtpAndPrepaidFollowTheirTags() throws Exception {
        assertTrue(apply("<prov>" + MANDATORY + "<NETWORK_TRANSPORT>tls</NETWORK_TRANSPORT><SIP_SECURE>1</SIP_SECURE>"
                + "<PREPAID>1</PREPAID></prov>"));
        assertEquals("sip:1001@sip.test", config().getString("IDENTITY_IMPU.", null));
        assertEquals(5070, config().getInt("NETWORK_PCSCF_PORT.", 0));
        // The transport is stored in upper case whatever case the tag uses: tls gives TLS, and
        // below Tcp gives TCP.
        assertEquals("TLS", config().getString("NETWORK_TRANSPORT.", null));
        // SIP_SECURE 1 sets the SRTP mode to mandatory and the SRTP type to DTLS.
        assertEquals(tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory.toString(), config().getString("SECURITY_SRTP_MODE.", null));
        assertEquals(tmedia_srtp_type_t.tmedia_srtp_type_dtls.toString(), config().getString("SECURITY_SRTP_TYPE.", null));
        assertTrue(config().getBoolean("IVES_PREPAID_BALANCE_STATUS.", false));

        assertTrue(apply("<prov>" + MANDATORY + "<NETWORK_TRANSPORT>Tcp</NETWORK_TRANSPORT><PREPAID>0</PREPAID></prov>"));
        assertEquals("TCP", config().getString("NETWORK_TRANSPORT.", null));
        // With no SIP_SECURE tag, both SRTP settings go back to their defaults even though the
        // first answer had set them.
        assertEquals(NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_MODE, config().getString("SECURITY_SRTP_MODE.", null));
        assertEquals(NgnConfigurationEntry.DEFAULT_SECURITY_SRTP_TYPE, config().getString("SECURITY_SRTP_TYPE.", null));
        // The default here is true, so false shows that PREPAID 0 was written, not skipped.
        assertFalse(config().getBoolean("IVES_PREPAID_BALANCE_STATUS.", true));
    }

    /**
     * Gives the answer to Provisioning's parser in the running app, as the sign-in form does once it
     * shows that it is connecting (the request sent for an unknown login is refused).
     */
    private boolean apply(String answer) throws Exception {
        // apply can be called twice in one test; the app is launched only the first time.
        if (app.main() == null) {
            app.launch();
        }
        UtilsNetworkBroadcast.refreshNotifStateIcon();
        // Built for the login "nobody"; only parseDoc is used here.
        final Provisioning provisioning = new Provisioning(app.app(), "nobody", "-");
        // parseDoc is private, so it is found by reflection and opened with setAccessible before
        // being invoked; its Boolean result is unboxed for the caller.
        final Method parseDoc = Provisioning.class.getDeclaredMethod("parseDoc", String.class);
        parseDoc.setAccessible(true);
        return (Boolean) parseDoc.invoke(provisioning, answer);
    }

    /**
     * Fetched from the engine on every call rather than kept in a field.
     */
    private static INgnConfigurationService config() {
        return Engine.getInstance().getConfigurationService();
    }
}
