/*
 * Checks paid registration. With payment on and three registrations already dated today,
 * submitting on the details screen sends a buy request to a billing binder that the test
 * registers. Neither the unpaid answer nor a purchase result with an unverified signature puts the
 * flight in the shared list.
 */
package com.rennobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PaymentTest extends AppTestBase {

	@Test
	public void overTheLimitTheBuyRequestGoesToBillingAndAnUnpaidFlightStaysUnregistered() throws Exception {
		loadConfiguration();
		setParam("P_PAYMENT_ENABLED", "1");
		// Three entries dated TODAY, separated by ';'. With payment enabled, these send the next
		// registration through billing, as the buy request below shows.
		setParam("SHARE_FLIGHTS_ID_LIST_HST", TODAY + ",2-1,1;" + TODAY + ",2-2,2;" + TODAY + ",2-3,3");
		// the test's own billing service: it takes the buy request and answers unpaid
		List<String> buyRequests = new ArrayList<>();
		// Robolectric returns this binder for any bindService to the named component. The empty
		// Bundle holds no buy intent, so the app reports a registration error.
		shadowOf(RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub() {
					@Override
					public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
						buyRequests.add(sku + " " + developerPayload);
						return new Bundle();
					}

					@Override
					public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
						return 0;
					}
				});

		FlightsDetails details = FlightsDetailsTest.open(LY315);
		assertTrue(details.findViewById(R.id.buttonSubmit).isEnabled());
		assertEquals(View.VISIBLE, details.findViewById(R.id.submitInfo).getVisibility());
		FlightsDetailsTest.registerByEmail(details);

		// The sku is flight_updates. The payload joins, with ';', the flight, the e-mail entered
		// and two na fields.
		assertEquals("[flight_updates " + LY315 + ";na;traveller@example.com;na]", buyRequests.toString());
		assertEquals(context.getString(R.string.registration_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", param("SHARE_FLIGHTS_ID_LIST"));

		// a purchase that the signature check can't pass leaves the flight unregistered
		Intent purchase = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"1\",\"purchaseToken\":\"t\"}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// Request 1001 with RESULT_OK is delivered twice, once before a public key is stored and
		// once after. After both calls the list is still empty and the submit button still shows.
		details.onActivityResult(1001, Activity.RESULT_OK, purchase);
		setParam("BASE_64_PUBLIC_KEY", "bm90IGEga2V5");
		details.onActivityResult(1001, Activity.RESULT_OK, purchase);
		assertEquals("", param("SHARE_FLIGHTS_ID_LIST"));
		assertEquals(View.VISIBLE, details.findViewById(R.id.buttonSubmit).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.buttonSubmitDelete).getVisibility());
	}
}
