/*
 * Runs GameActivity under Robolectric with PlayBillingStandIn or its paid subclass bound as the
 * billing service, then drives SdkGoogleplay's static entry points and checks the resulting
 * dialogs, toasts, owned-purchase JSON, allinv and the JSON handed to the native callback. Helper
 * work on background threads is awaited through settle before any assertion that depends on it.
 */
package org.cocos2dx.cywx.jizhan.googleplay.jp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;

import com.android.vending.billing.PlayBillingStandIn;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Runs billing from GameActivity, with a Play stand-in handed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.NativeGame.class)
public class GameActivityTest {
	static final String GEM = "{\"productId\":\"gem_1\",\"purchaseToken\":\"tok_1\"}";
	/**
	 * One gem_1 entry with result 1, the form doRecharge treats as confirmed; result 0 is shown
	 * below to leave the purchase unconsumed.
	 */
	static final String CONFIRMED = "{\"payresultlist\":[{\"result\":1,\"productId\":\"gem_1\"}]}";

	/** Stands in for the game's native library. */
	@Implements(SdkGoogleplay.class)
	public static class NativeGame {
		/**
		 * Null until the game is handed purchase JSON through the shadowed callback; reset clears
		 * it before each test.
		 */
		static String goodsJson;

		@Implementation
		public static void GoodsJsoncallback(String json) {
			goodsJson = json;
		}
	}

	/** A paid Play, in test code only. */
	static class PaidPlay extends PlayBillingStandIn {
		/**
		 * Parallel lists: the inventory query reads data and signature at the same index, so both
		 * must have the same length.
		 */
		ArrayList<String> owned = new ArrayList<String>(), signatures = new ArrayList<String>();
		String consumedToken;
		int consumeAnswer = 0;

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			// The parent answer already carries RESPONSE_CODE 0; only the two lists are replaced.
			Bundle answer = super.getPurchases(apiVersion, packageName, type, token);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			// No RESPONSE_CODE is put, so Bundle.getInt gives its default 0 and launchPurchaseFlow
			// takes the success path.
			Bundle answer = new Bundle();
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent(sku), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Recorded so a test can see which token was consumed; consumeAnswer lets a test make
			// the consume fail.
			consumedToken = purchaseToken;
			return consumeAnswer;
		}
	}

	@Before
	public void reset() throws Exception {
		// setBoolean with a null target works only on a static field, and clearing it makes each
		// test's activity go through setup again.
		Field setUp = SdkGoogleplay.class.getDeclaredField("mSetupDone");
		setUp.setAccessible(true);
		setUp.setBoolean(null, false);
		NativeGame.goodsJson = null;
	}

	static GameActivity start(PlayBillingStandIn play) throws InterruptedException {
		// Any bindService call then connects straight to play.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		GameActivity activity = Robolectric.setupActivity(GameActivity.class);
		// Setup's inventory query runs on its own thread, so the owned-purchase JSON is only
		// filled after settle.
		settle();
		return activity;
	}

	// Waits for the helper's background work and runs what it posted to the main thread
	static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Polls at most 500 times at 10 ms, about 5 seconds; mAsyncOperation is cleared only when
		// the posted runnable runs, hence the idle on each round.
		for (int i = 0; i < 500 && SdkGoogleplay.mHelper.mAsyncOperation != null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static IntentSenderRequest buy(Activity activity) {
		SdkGoogleplay.doSdkPay("gem_1", "x");
		IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		// The extras mimic Play's answer; the callback reaches GameActivity.onActivityResult and
		// so handleActivityResult, with the request code the purchase flow stored.
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", "sig_1"));
		return request;
	}

	static void assertSetupDialog() {
		// Only the start of the message is compared; the reset makes the next check require a new
		// dialog.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Google Play 初期化失敗"));
		ShadowAlertDialog.reset();
	}

	@Test
	public void playAbsentShowsTheSetupDialogAndRefusesPayAndRecharge() throws Exception {
		// bindService then returns false, so startSetup reports code 3 at once.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Robolectric.setupActivity(GameActivity.class);
		assertSetupDialog();
		SdkGoogleplay.doSdkPay("gem_1", "x");
		assertSetupDialog();
		SdkGoogleplay.doRecharge(CONFIRMED);
		assertSetupDialog();
		// No toast shows that pay and recharge stopped at the setup dialog.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startsWithThePlayStandIn() throws Exception {
		start(new PlayBillingStandIn());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("{\"data\":[]}", SdkGoogleplay.getGoodsMsgJson());
	}

	@Test
	public void ownedPurchasesGoToTheServerJsonButNotToAllinv() throws Exception {
		PaidPlay play = new PaidPlay();
		// The second entry has no purchaseToken and still parses.
		play.owned.addAll(Arrays.asList(GEM, "{\"productId\":\"gem_2\"}"));
		play.signatures.addAll(Arrays.asList("sig_1", "sig_2"));
		start(play);
		JSONArray data = new JSONObject(SdkGoogleplay.getGoodsMsgJson()).getJSONArray("data");
		assertEquals(2, data.length());
		assertEquals(GEM, data.getJSONObject(0).getString("purchaseData"));
		assertEquals("sig_2", data.getJSONObject(1).getString("signature"));
		assertFalse(SdkGoogleplay.mHelper.allinv.hasAnyPurchase());
	}

	@Test
	public void aPurchaseReachesTheGameAndBlocksTheSameItem() throws Exception {
		GameActivity activity = start(new PaidPlay());
		IntentSenderRequest request = buy(activity);
		JSONObject bought = new JSONObject(NativeGame.goodsJson).getJSONArray("data").getJSONObject(0);
		assertEquals(GEM, bought.getString("purchaseData"));
		assertEquals("sig_1", bought.getString("signature"));
		assertTrue(SdkGoogleplay.mHelper.allinv.hasPurchase("gem_1"));
		assertEquals("反映するまで１分ぐらいかかる場合があります", ShadowToast.getTextOfLatestToast());

		// gem_1 is still unconsumed, so no second purchase screen opens: the last request is the
		// same object.
		SdkGoogleplay.doSdkPay("gem_1", "x");
		assertEquals("当該商品はまだ消耗されていません。また後で購入してください", ShadowToast.getTextOfLatestToast());
		assertSame(request, shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void anUnpaidPurchaseEndsInTheErrorToast() throws Exception {
		start(new PlayBillingStandIn());
		SdkGoogleplay.doSdkPay("gem_1", "x");
		// The parent service answers getBuyIntent with 1, so the purchase fails without any
		// screen.
		assertEquals("Error: 購入に失敗しました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void confirmedPurchasesAreConsumedAndCanBeBoughtAgain() throws Exception {
		PaidPlay play = new PaidPlay();
		GameActivity activity = start(play);
		IntentSenderRequest first = buy(activity);
		SdkGoogleplay.doRecharge(CONFIRMED);
		// Consuming runs on a background thread.
		settle();
		assertEquals("tok_1", play.consumedToken);
		assertFalse(SdkGoogleplay.mHelper.allinv.hasPurchase("gem_1"));
		SdkGoogleplay.doSdkPay("gem_1", "x");
		assertNotSame(first, shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void unconfirmedOrUnconsumedPurchasesStay() throws Exception {
		PaidPlay play = new PaidPlay();
		buy(start(play));
		SdkGoogleplay.doRecharge("{\"payresultlist\":[{\"result\":0,\"productId\":\"gem_1\"}]}");
		assertNull(play.consumedToken);
		try {
			SdkGoogleplay.doRecharge("{\"payresultlist\":[{\"result\":1}]}");
			fail("a missing productId must throw");
		} catch (JSONException expected) {
		}
		// Code 8 makes the consume fail: the token is still sent, but gem_1 stays in allinv.
		play.consumeAnswer = 8;
		SdkGoogleplay.doRecharge(CONFIRMED);
		settle();
		assertEquals("tok_1", play.consumedToken);
		assertTrue(SdkGoogleplay.mHelper.allinv.hasPurchase("gem_1"));
	}
}
