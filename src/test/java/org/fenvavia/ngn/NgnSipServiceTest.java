package org.fenvavia.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import fr.drasatra.engine.Engine;
import fr.drasatra.engine.EngineModule;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession.InviteState;
import org.fenvavia.tinyWRAP.FarEnd;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SIP service as the application's engine builds it, against the engine stand-in's network:
 * registration, an outgoing and an incoming call, real-time text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NgnApplication.class)
public class NgnSipServiceTest {
	private static final String REMOTE = "sip:33100002@sip.service.example";

	private final List<Intent> mIntents = new CopyOnWriteArrayList<>();
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mIntents.add(intent);
		}
	};
	private INgnSipService mSipService;

	@Before
	public void setUp() throws Exception {
		FarEnd.reset();
		final IntentFilter filter = new IntentFilter("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED");
		filter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		filter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
		NgnApplication.getContext().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

		new EngineModule.Builder()
				.setApplicationID("fr.drasatra.djanah")
				.setContactSortingMethod("lastname")
				.setDefaultRunMode("PROD")
				.setProvisioningAddressProd("accountapi.service.example/provisioning/")
				.init();
		final NgnEngine engine = Engine.MainGetInstance();
		final INgnConfigurationService config = engine.getConfigurationService();
		config.putString("NETWORK_REALM.", "sip.service.example", true);
		config.putString("IDENTITY_IMPI.", "33100001", true);
		config.putString("IDENTITY_IMPU.", "sip:33100001@sip.service.example", true);
		config.putString("IDENTITY_PASSWORD.", "Alice2024pw", true);
		config.putString("NETWORK_PCSCF_HOST.", "sip.service.example", true);
		config.putInt("NETWORK_PCSCF_PORT.", 5060, true);

		mSipService = engine.getSipService();
		mSipService.start();
		assertTrue(mSipService.register(null));
		awaitRegistration(NgnRegistrationEventTypes.REGISTRATION_OK);
		assertTrue(mSipService.isRegistered());
	}

	@After
	public void tearDown() {
		final long id = NgnAVSession.getCurrentAvId();
		if (id != -1) {
			NgnAVSession.getSession(id).hangUpCall();
			await(() -> NgnAVSession.getSession(id) == null);
		}
		mSipService.stop();
		// the engine is a process-wide singleton: the next test starts without one
		NgnEngine.sEngineInstance = null;
	}

	@Test
	public void unregisterReportsUnregistrationOk() {
		assertTrue(mSipService.unRegister());
		awaitRegistration(NgnRegistrationEventTypes.UNREGISTRATION_OK);
		assertTrue(!mSipService.isRegistered());
		assertEquals(null, FarEnd.getRegisteredUri());
	}

	@Test
	public void outgoingCallGoesInProgressInCallTerminated() {
		final NgnAVSession avSession = NgnAVSession.createOutgoingSession(mSipService.getSipStack(), NgnMediaType.AudioVideoT140);
		avSession.setRemotePartyUri(REMOTE);
		assertTrue(avSession.makeCall(REMOTE));
		final long id = avSession.getId();

		awaitInvite(id, NgnInviteEventTypes.INPROGRESS);
		awaitInvite(id, NgnInviteEventTypes.RINGING);
		assertEquals(InviteState.REMOTE_RINGING, avSession.getState());
		assertEquals(REMOTE, FarEnd.getCallUri());

		assertTrue(FarEnd.answer());
		awaitInvite(id, NgnInviteEventTypes.CONNECTED);
		assertEquals(InviteState.INCALL, avSession.getState());
		assertTrue(avSession.isConsumersAndProducersInitialzed());

		assertTrue(avSession.hangUpCall());
		awaitInvite(id, NgnInviteEventTypes.TERMINATED);
		assertEquals(InviteState.TERMINATED, avSession.getState());
		assertEquals(-1, NgnAVSession.getCurrentAvId());
	}

	@Test
	public void incomingCallArrivesAndIsAccepted() {
		final long id = FarEnd.incomingCall(REMOTE, twrap_media_type_t.twrap_media_audio_video_t140);
		awaitInvite(id, NgnInviteEventTypes.INCOMING);
		final NgnAVSession avSession = NgnAVSession.getSession(id);
		assertNotNull(avSession);
		assertEquals(InviteState.INCOMING, avSession.getState());
		assertEquals(REMOTE, avSession.getRemotePartyUri());

		assertTrue(avSession.acceptCall());
		awaitInvite(id, NgnInviteEventTypes.CONNECTED);
		assertEquals(InviteState.INCALL, avSession.getState());
		assertTrue(avSession.isConsumersAndProducersInitialzed());
	}

	@Test
	public void realTimeTextGoesBothWays() {
		final long id = FarEnd.incomingCall(REMOTE, twrap_media_type_t.twrap_media_audio_t140);
		awaitInvite(id, NgnInviteEventTypes.INCOMING);
		final NgnAVSession avSession = NgnAVSession.getSession(id);
		avSession.acceptCall();
		awaitInvite(id, NgnInviteEventTypes.CONNECTED);
		assertTrue(avSession.isConsumersAndProducersInitialzed());

		assertTrue(avSession.sendT140Data("hello"));
		assertTrue(avSession.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_backspace));
		assertEquals("hell", FarEnd.getT140Received());

		mIntents.clear();
		assertTrue(FarEnd.sendT140(tmedia_t140_data_type_t.tmedia_t140_data_type_bell));
		final Intent bell = await(() -> find(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT));
		assertEquals(tmedia_t140_data_type_t.tmedia_t140_data_type_bell.swigValue(), bell.getIntExtra(NgnMessagingEventArgs.EXTRA_T140_DATA_TYPE, -1));
		mIntents.clear();
		assertTrue(FarEnd.sendT140("bonjour"));
		final Intent text = await(() -> find(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT));
		assertEquals(tmedia_t140_data_type_t.tmedia_t140_data_type_utf8.swigValue(), text.getIntExtra(NgnMessagingEventArgs.EXTRA_T140_DATA_TYPE, -1));
		assertEquals("bonjour", new String(((NgnMessagingEventArgs) text.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED)).getPayload()));
	}

	private Intent find(String action) {
		for (Intent intent : mIntents) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	private void awaitRegistration(NgnRegistrationEventTypes type) {
		await(() -> {
			for (Intent intent : mIntents) {
				if ("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
					final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args.getEventType() == type) {
						return intent;
					}
				}
			}
			return null;
		});
	}

	private void awaitInvite(long id, NgnInviteEventTypes type) {
		await(() -> {
			for (Intent intent : mIntents) {
				if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(intent.getAction())) {
					final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args.getSessionId() == id && args.getEventType() == type) {
						return intent;
					}
				}
			}
			return null;
		});
	}

	/** Runs the main looper (where broadcasts arrive) until the condition gives a result. */
	private static <T> T await(Callable<T> condition) {
		final long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				final T result = condition.call();
				if (result != null && !Boolean.FALSE.equals(result)) {
					return result;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("timed out");
	}
}
