package com.rennobex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import server.FlightsServer;

/**
 * The flights server stand-in on a free port as the app's HTTP proxy, and a way to wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String ENGLISH = "TLV - Ben Gurion - English";
	static final String HEBREW = "TLV - נתבג - עברית";
	// "LY 315,New York,10:30,..." of stubs/server/departures.txt as the app names it
	static final String LY315 = "2-10:30-LY 315";
	// the date the app stores with each registration
	static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
	// a page that the flights server doesn't have
	static final String MISSING = "http://flights-board.example/missing";

	static HttpServer server;
	Context context;

	@BeforeClass
	public static void startServer() throws Exception {
		server = FlightsServer.start(0, "stubs/server");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUpContext() {
		context = RuntimeEnvironment.getApplication();
		// Robolectric's clock starts in 1970: a phone's shows today
		SystemClock.setCurrentTimeMillis(new Date().getTime());
	}

	String param(String name) {
		return new GlobalProp().getParam(context, name);
	}

	void setParam(String name, String value) {
		new GlobalProp().setParam(context, name, value);
	}

	// The airport chosen and its configuration loaded from the server, as the load screen does it.
	void loadConfiguration() {
		GeneralBizImp gb = new GeneralBizImp();
		gb.setAirportConfig(context, ENGLISH);
		gb.getConfiguration(context);
	}

	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
