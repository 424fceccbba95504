/*
 * Robolectric tests that run the humanbody activity end to end. A local HTTP server serves the
 * config at the app's R.string.extra_config URL, StandInStore answers the billing bind, and
 * InterstitialAd.show only logs. A test calls serve when it needs a config, then start, which
 * builds the activity, opens the server's latch and drains the main looper with settle. Assertions
 * read activity fields, Robolectric shadows and the captured log, so the log texts checked here
 * must match what the activity logs.
 */
package ru.dalnoto.humanbody;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;
import android.view.*;
import com.android.vending.billing.StandInStore;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.*;
import java.security.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import ru.dalnoto.humanbody.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
public class HumanbodyTest {
	/**
	 * Has no closing brace: each test appends its extra keys and the brace, as in CONFIG + "}".
	 */
	static final String CONFIG = "{\"adMobID\":\"banner\",\"interstitialID\":\"inter\"";
	/**
	 * The purchase JSON returned as the store screen's answer; its productId is what Purchase
	 * reads as the SKU.
	 */
	static final String PURCHASE = "{\"productId\":\"premium\",\"developerPayload\":\"test\"}";
	HttpServer server;
	/**
	 * Opened by start once the activity is built; the server handler waits on it.
	 */
	final CountDownLatch created = new CountDownLatch(1);

	@Before
	public void logToConsole() {
		// Prints captured log lines to the console while tests run.
		ShadowLog.stream = System.out;
	}

	@After
	public void stopServer() {
		// server stays null in tests that never call serve.
		if (server != null)
			server.stop(0);
	}

	void serve(String json) throws Exception {
		// The server takes the port and path of the app's own config URL, so the activity fetches
		// from it unchanged.
		URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.extra_config));
		server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
		byte[] body = json.getBytes("UTF-8");
		server.createContext(uri.getPath(), exchange -> {
			try { // answers only once onCreate has returned: a fetch inside it gets nothing
				// Waits at most 5 s; if the latch is still closed by then, no 200 status is sent.
				if (created.await(5, TimeUnit.SECONDS))
					exchange.sendResponseHeaders(200, body.length);
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	humanbody start(boolean store) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without this registration, billing setup reports failure, which
		// configDecidesAdsAndMissingServicesCrashNothing relies on.
		if (store)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "Store"), new StandInStore(app));
		// setup() takes the activity through create, start and resume before the latch opens.
		humanbody activity = Robolectric.buildActivity(humanbody.class).setup().get();
		created.countDown();
		// Lets the config response, billing callbacks and posted ad events reach the activity
		// before any assertion.
		settle();
		return activity;
	}

	static void settle() throws Exception {
		// Drains the main looper 30 times with 10 ms pauses, about 300 ms, so work posted from
		// background threads gets in.
		for (int i = 0; i < 30; i++, Thread.sleep(10))
			shadowOf(getMainLooper()).idle();
	}

	static boolean logged(String text) {
		// A substring match over every captured log message, whatever its tag.
		return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
	}

	@Test
	public void startShowsAdsAndFindsNoPremium() throws Exception {
		// The sample config file is read relative to the working directory.
		serve(new String(Files.readAllBytes(Paths.get("stubs/extra_config.json")), "UTF-8"));
		humanbody activity = start(true);
		// The banner is added directly to the content frame.
		assertSame(activity.findViewById(android.R.id.content), activity.adView.getParent());
		// Default qualifiers give the 320x50 BANNER size; a 1280dp-wide screen gets 728x90
		// instead.
		assertEquals(320, activity.advSize().x);
		assertEquals(50, activity.advSize().y);
		assertTrue(logged("showed interstitial"));
		// StandInStore owns nothing, so the inventory has no premium item.
		assertTrue(logged("User is NOT PREMIUM"));
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void wideScreenTakesLeaderboard() throws Exception {
		serve(CONFIG + "}");
		humanbody activity = start(true);
		assertEquals(728, activity.advSize.x);
		assertEquals(90, activity.advSize.y);
	}

	@Test
	public void configDecidesAdsAndMissingServicesCrashNothing() throws Exception {
		// With no server and no store, the activity must still start, without a banner.
		assertNull(start(false).adView);
		assertTrue(logged("Problem setting up in-app billing"));
		serve(CONFIG + ",\"enableAdInterstitial\":false}");
		assertNotNull(start(true).adView);
		assertFalse(logged("showed interstitial"));
		// Stopped by hand so that the next serve can bind the same port.
		server.stop(0);
		serve(CONFIG + ",\"enableAdMob\":false}");
		assertNull(start(true).adView);
		// With no banner, hideAdvs has to return quietly.
		AndroidHelper.hideAdvs(false);
		settle();
	}

	@Test
	public void changeMargin2MovesAndScalesBannerAndHideAdvsHidesIt() throws Exception {
		serve(CONFIG + "}");
		humanbody activity = start(true);
		// The arguments as the assertions read them: gravity, then top, right, bottom and left
		// margins, then scale.
		activity.changeMargin2(Gravity.TOP | Gravity.LEFT, 10, 20, 30, 40, 2f);
		settle();
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) activity.adView.getLayoutParams();
		assertEquals(Gravity.TOP | Gravity.LEFT, activity.adView.getGravity());
		assertArrayEquals(new int[] {10, 20, 30, 40},
				new int[] {params.topMargin, params.rightMargin, params.bottomMargin, params.leftMargin});
		assertEquals(2f, activity.adView.getScaleX(), 0);
		AndroidHelper.hideAdvs(true);
		settle();
		assertEquals(View.GONE, activity.adView.getVisibility());
	}

	@Test
	public void backKeyEndsProcess() throws Exception {
		// Back must end the process, which ShadowProcess records.
		start(true).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void buyStartsStoreScreenAndCancelComplains() throws Exception {
		humanbody activity = start(true);
		// A null View is enough to start the purchase flow.
		activity.onBuyButtonClicked(null);
		assertEquals(humanbody.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// A result with a foreign request code is declined, which leaves the pending purchase for
		// the result below.
		assertFalse(activity.mIabHelper.handleActivityResult(1, Activity.RESULT_OK, new Intent()));
		// RESULT_CANCELED with no data gives IabHelper's CANCELED result, which the activity logs
		// as a purchase error.
		shadowOf(activity).callOnActivityResult(humanbody.RC_REQUEST, Activity.RESULT_CANCELED, null);
		assertTrue(logged("Error purchasing"));
		assertFalse(activity.mIsPremium);
	}

	@Test
	public void onlyVerifiedPurchaseThanksAndHidesAds() throws Exception {
		serve(CONFIG + "}");
		humanbody activity = start(true);
		// paid only here: the test signs with its own key pair
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The new helper holds the test's public key, X.509-encoded as verify expects, so
		// signatures made below can verify.
		activity.mIabHelper = new IabHelper(activity, Base64.encodeToString(keys.getPublic().getEncoded(), 0));
		// Setup must run again because the new helper has no bound service yet.
		activity.mIabHelper.startSetup(result -> assertTrue(result.isSuccess()));
		settle();
		activity.onBuyButtonClicked(null);
		// A well-formed Base64 signature not made with the test key fails verify, so the user
		// stays non-premium.
		shadowOf(activity).callOnActivityResult(humanbody.RC_REQUEST, Activity.RESULT_OK, answer("c2lnbmF0dXJl"));
		assertTrue(logged("Error purchasing"));
		assertFalse(activity.mIsPremium);
		activity.onBuyButtonClicked(null);
		// Signs exactly the PURCHASE bytes that answer() returns, so verify accepts them.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(PURCHASE.getBytes());
		shadowOf(activity).callOnActivityResult(humanbody.RC_REQUEST, Activity.RESULT_OK,
				answer(Base64.encodeToString(signer.sign(), 0)));
		settle();
		assertTrue(activity.mIsPremium);
		// A verified purchase shows the thanks dialog and hides the banner.
		assertEquals(activity.getString(R.string.msgThanks), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(View.GONE, activity.adView.getVisibility());
	}

	/**
	 * Builds the Intent that the store screen returns: code 0, PURCHASE as the data and the given
	 * Base64 signature.
	 */
	static Intent answer(String signature) {
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}
}
