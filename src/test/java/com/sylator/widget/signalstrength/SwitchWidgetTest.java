/*
 * Robolectric tests of the signal-strength widget provider and its UpdateService. Widgets are
 * created through the shadowed AppWidgetManager, and the service is built from the intent that
 * their creation started. Phone state is then driven through ShadowTelephonyManager and checked
 * against the text and icon in each widget's rendered view. The ids, service and phone fields are
 * only filled by addWidgetsAndStartService, so every helper that reads them needs that call first.
 */
package com.sylator.widget.signalstrength;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * The launcher shadow makes updates addressed to the provider's component reach every widget that
 * createWidgets made; without it the views would never change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLauncherAppWidgetManager.class)
public class SwitchWidgetTest {
	private Application app;
	private ShadowAppWidgetManager widgets;
	private int[] ids;
	/**
	 * Kept so a test can destroy the service and check that later phone changes no longer reach
	 * the widgets.
	 */
	private ServiceController<SwitchWidget.UpdateService> service;
	/**
	 * The shadow of the service's own TelephonyManager, so state set here is what the service
	 * sees.
	 */
	private ShadowTelephonyManager phone;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/** Adds two widgets and runs the service from the intent that onUpdate started. */
	private void addWidgetsAndStartService() {
		// Creating the widgets triggers the provider's update, which starts the service; the next
		// line takes that started intent.
		ids = widgets.createWidgets(SwitchWidget.class, R.layout.main, 2);
		service = Robolectric.buildService(SwitchWidget.UpdateService.class, shadowOf(app).getNextStartedService());
		// onCreate must run before onStartCommand, as the system would run them; the arguments are
		// flags 0 and start id 1.
		service.create().startCommand(0, 1);
		phone = shadowOf((TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** The resource that the widget's icon was made from. */
	private int icon(int id) {
		// The shadow drawable records the resource it was inflated from, which lets the test
		// compare icons by id.
		return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.WidgetImage)).getDrawable())
				.getCreatedFromResId();
	}

	private void assertShows(String text, int icon) {
		// Both widgets are checked, since each update must reach every widget of the provider.
		for (int id : ids) {
			assertEquals(text, ((TextView) widgets.getViewFor(id).findViewById(R.id.WidgetText)).getText().toString());
			assertEquals(icon, icon(id));
		}
	}

	private void setState(int state) {
		ServiceState serviceState = new ServiceState();
		serviceState.setState(state);
		phone.setServiceState(serviceState);
	}

	private static SignalStrength signal(CellSignalStrength cell) {
		return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(cell)).build();
	}

	/** A GSM signal of the given ASU; 99 is unknown. */
	private static SignalStrength gsm(int asu) {
		// Maps ASU to RSSI in dBm; for example ASU 16 gives 16*2-113 = -81 and ASU 0 gives -113,
		// while 99 becomes UNAVAILABLE.
		int rssi = asu == 99 ? CellInfo.UNAVAILABLE : asu * 2 - 113;
		return signal(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build());
	}

	private static SignalStrength cdma(int cdmaDbm, int evdoDbm) {
		// Arguments are CDMA dBm, CDMA Ec/Io, EVDO dBm, EVDO Ec/Io and EVDO SNR; only the two dBm
		// values vary between tests.
		return signal(new CellSignalStrengthCdma(cdmaDbm, -100, evdoDbm, -100, 8));
	}

	private void tap(int times) {
		for (int i = 0; i < times; i++) {
			widgets.getViewFor(ids[0]).findViewById(R.id.WidgetLay1).performClick();
		}
		// Advances the main looper 501 ms so that delayed handling of the taps has run before the
		// test checks started activities.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
	}

	/** Sends the broadcast that the system sends to the provider when a widget is removed. */
	private void delete(int id) {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, SwitchWidget.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// Runs the main looper so the broadcast actually reaches the provider before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addingTheWidgetShowsItsLayoutAndStartsTheService() throws Exception {
		ComponentName provider = new ComponentName(app, SwitchWidget.class);
		// Checks that the manifest links the receiver to the R.xml.widget provider description.
		assertEquals(R.xml.widget, app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
				.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		ids = widgets.createWidgets(SwitchWidget.class, R.layout.main, 2);
		// createWidgets already started the service, so the list is cleared to prove that the
		// explicit update broadcast starts it again.
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(SwitchWidget.UpdateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		for (int id : ids) {
			View widget = widgets.getViewFor(id);
			assertNotNull(widget.findViewById(R.id.WidgetLay1));
			assertNotNull(widget.findViewById(R.id.WidgetImage));
			assertNotNull(widget.findViewById(R.id.WidgetText));
		}
	}

	@Test
	public void showsTheServiceState() {
		addWidgetsAndStartService();
		phone.setNetworkOperatorName("Test Operator");

		// Before any state is set, the display reads "Radio off" even with a strong signal.
		phone.setSignalStrength(gsm(16));
		assertShows("Radio off", R.drawable.l0);
		setState(ServiceState.STATE_IN_SERVICE);
		assertShows("Test Operator", R.drawable.l5);
		setState(ServiceState.STATE_EMERGENCY_ONLY);
		assertShows("Emergency only", R.drawable.l0);
		setState(ServiceState.STATE_OUT_OF_SERVICE);
		assertShows("Out of service", R.drawable.l0);
		setState(ServiceState.STATE_POWER_OFF);
		assertShows("Radio off", R.drawable.l0);
		// 42 matches no ServiceState constant, so the widget falls back to "Error" and the app
		// icon.
		setState(42);
		assertShows("Error", R.drawable.icon);
	}

	@Test
	public void showsTheSignalBars() {
		addWidgetsAndStartService();
		setState(ServiceState.STATE_IN_SERVICE);
		// Pairs of ASU and expected icon, placed at each bar boundary; for example 15 and 12 both
		// give l4, 11 gives l3, and unknown 99 gives l0.
		int[][] asuToIcon = {
				{ 16, R.drawable.l5 }, { 15, R.drawable.l4 }, { 12, R.drawable.l4 },
				{ 11, R.drawable.l3 }, { 8, R.drawable.l3 }, { 7, R.drawable.l2 }, { 4, R.drawable.l2 },
				{ 3, R.drawable.l1 }, { 0, R.drawable.l1 }, { 99, R.drawable.l0 } };
		for (int[] pair : asuToIcon) {
			phone.setSignalStrength(gsm(pair[0]));
			assertEquals("ASU " + pair[0], pair[1], icon(ids[0]));
		}
	}

	@Test
	public void cdmaUsesEvdoDbmBeforeCdmaDbm() {
		addWidgetsAndStartService();
		phone.setNetworkOperatorName("Test Operator");
		setState(ServiceState.STATE_IN_SERVICE);

		// EVDO at -85 dBm wins over CDMA at -105 and gives l4. With EVDO unavailable, CDMA -105
		// gives l2, and with both unavailable the icon is l1, not l0.
		phone.setSignalStrength(cdma(-105, -85));
		assertShows("Test Operator", R.drawable.l4);
		phone.setSignalStrength(cdma(-105, CellInfo.UNAVAILABLE));
		assertShows("Test Operator", R.drawable.l2);
		phone.setSignalStrength(cdma(CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE));
		assertShows("Test Operator", R.drawable.l1);
	}

	/**
	 * A minimal type with an int getGsmSignalBar, used to feed getSignalBar a known value.
	 */
	public static class Bar {
		private final int m_bar;

		public Bar(int bar) {
			m_bar = bar;
		}

		public int getGsmSignalBar() {
			return m_bar;
		}
	}

	@Test
	public void getSignalBarReadsAnIntGetGsmSignalBarInRange() {
		// A bar of 3 is returned as is; 5 is outside the accepted range and yields -1, as does the
		// SignalStrength built here.
		assertEquals(3, SwitchWidget.UpdateService.getSignalBar(Bar.class, new Bar(3)));
		assertEquals(-1, SwitchWidget.UpdateService.getSignalBar(Bar.class, new Bar(5)));
		assertEquals(-1, SwitchWidget.UpdateService.getSignalBar(SignalStrength.class, gsm(16)));
	}

	@Test
	public void oneToThreeTapsOpenTheWirelessSettingsOnce() {
		addWidgetsAndStartService();
		setState(ServiceState.STATE_IN_SERVICE);

		// Rounds of 1, 2 and 3 taps must each start the wireless settings exactly once; the null
		// check proves no second activity was started.
		for (int taps = 1; taps <= 3; taps++) {
			tap(taps);
			assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	@Test
	public void removingAWidgetStopsTheServiceOnlyWhenNoneIsLeft() {
		// With no widgets present, removing one stops the service.
		delete(1);
		assertEquals(SwitchWidget.UpdateService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());

		addWidgetsAndStartService();
		// One of the two widgets is still left, so the service must keep running.
		delete(ids[0]);
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void afterOnDestroyANewStateChangesNothing() {
		addWidgetsAndStartService();
		setState(ServiceState.STATE_OUT_OF_SERVICE);

		service.destroy();
		// This change comes after onDestroy, so the widgets must still show the out-of-service
		// state set before it.
		setState(ServiceState.STATE_EMERGENCY_ONLY);

		assertShows("Out of service", R.drawable.l0);
	}
}
