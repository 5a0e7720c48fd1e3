/*
 * Shows a home-screen widget with the carrier status text and a signal-bar icon, and opens the
 * wireless settings when it is tapped. onUpdate pushes the bare layout and starts UpdateService,
 * which registers a phone-state listener once. Each listener callback stores the service state or
 * a bar value (0 to 4, or -1) in the service's fields, then calls update, which rebuilds the
 * widget's views for every instance. Taps come back to onReceive as a broadcast; they are grouped
 * in a 500 ms window held in a shared static runnable. onDeleted stops the service once no widget
 * instance remains.
 */
package com.sylator.widget.signalstrength;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.lang.reflect.Method;

public class SwitchWidget extends AppWidgetProvider {
	public static final String ACTION_WIDGET_RECEIVER = "com.sylator.widget.signalstrength.ActionReceiverWidget";

	/**
	 * Static so that a tap delivered to a later provider instance still finds the pending
	 * runnable; null means no click window is open.
	 */
	private static ActivationRunnable m_runnable = null;
	/**
	 * Bound to the looper of the thread that builds the provider, so the posted runnable runs on
	 * that thread.
	 */
	private final Handler m_handler = new Handler();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.main);
		// Every given instance gets the plain layout here; its text and icon only appear after the
		// service's first listener callback.
		if (appWidgetIds != null) {
			for (int i = 0; i < appWidgetIds.length; i++) {
				int appWidgetId = appWidgetIds[i];
				appWidgetManager.updateAppWidget(appWidgetId, updateViews);
			}
		} else {
			appWidgetManager.updateAppWidget(R.id.WidgetLay1, updateViews);
		}
		// Called on every update, but onStartCommand registers the listener only once, because of
		// its null check.
		Intent intent = new Intent(context, UpdateService.class);
		context.startService(intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		ComponentName cn = new ComponentName(context, SwitchWidget.class);
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
		// Stopping the service only after the last instance is gone lets its onDestroy unregister
		// the phone listener.
		if (ids.length == 0) {
			Intent intent = new Intent(context, UpdateService.class);
			context.stopService(intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// check if it's our action
		if (intent.getAction().equals(ACTION_WIDGET_RECEIVER)) {
			// The first tap opens the window; a second tap inside it sets double, and the third
			// and any further tap set triple.
			if (m_runnable == null) {
				m_runnable = new ActivationRunnable();
				// after widget is clicked waiting 500 ms for second click
				m_handler.postDelayed(m_runnable, 500);
				// store context
				m_runnable.setContext(context);
			} else {
				if (m_runnable.isDouble() == false) {
					// seems to be second click
					m_runnable.setDouble(true);
				} else {
					// seems to be third click
					m_runnable.setTriple(true);
				}
			}
		}
		super.onReceive(context, intent);
	}

	public void openPhoneSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		// The new-task flag is needed because the receiver's context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Non-static so that run can call openPhoneSettings on the provider that created it.
	 */
	public class ActivationRunnable implements Runnable {
		private Context m_context;
		private boolean m_double = false;
		private boolean m_triple = false;

		public void setContext(Context context) {
			m_context = context;
		}

		public boolean isDouble() {
			return m_double;
		}

		public void setDouble(boolean doubleValue) {
			m_double = doubleValue;
		}

		public void setTriple(boolean tripleValue) {
			m_triple = tripleValue;
		}

		@Override
		public void run() {
			// used to handle clicks
			m_runnable = null;
			// Each of the three branches opens the same settings screen, so the tap count does not
			// change the outcome.
			if (m_triple == true) {
				// seems to be third click
				openPhoneSettings(m_context);
			} else if (m_double == true) {
				// seems to be double click
				openPhoneSettings(m_context);
			} else {
				// seems to be single click
				openPhoneSettings(m_context);
			}
		}

	}

    /**
     * Updates the widget when the phone state or signal strength changes.
     *
     */
    public static class UpdateService extends Service {

        /**
         * Maps the last service state to text and an icon; in service, bar 2 gives l3, and -1
         * gives l0.
         */
        protected void update() {
            String status;
            int icon;
            switch (mState) {
            case ServiceState.STATE_EMERGENCY_ONLY:
                status = getString(R.string.emergencyonly);
                icon = R.drawable.l0;
                break;

            case ServiceState.STATE_IN_SERVICE:
                status = mTelephonyManager.getNetworkOperatorName();
                if (mSignalStrengthValue == 4) {
                    icon = R.drawable.l5;
                } else if (mSignalStrengthValue == 3) {
                    icon = R.drawable.l4;
                } else if (mSignalStrengthValue == 2) {
                    icon = R.drawable.l3;
                } else if (mSignalStrengthValue == 1) {
                    icon = R.drawable.l2;
                } else if (mSignalStrengthValue == 0) {
                    icon = R.drawable.l1;
                } else {
                    icon = R.drawable.l0;
                }

                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                status = getString(R.string.outofservice);
                icon = R.drawable.l0;
                break;

            case ServiceState.STATE_POWER_OFF:
                status = getString(R.string.off);
                icon = R.drawable.l0;
                break;

            // Any state not listed shows the error text with the app icon.
            default:
                status = getString(R.string.error);
                icon = R.drawable.icon;
                break;                                                                                            
            }

            setIconAndStatus(this, icon, status);
        }

		/**
		 * Get the bar number for the Signal strength.
		 * 
		 * @param SignalStrength
		 *            the holder class
		 * @param object
		 *            the object holding the signal strength and other data.
		 * @return signalBar number, -1 if it fails.
		 */
		public static final int getSignalBar(Class<?> SignalStrength, Object object) {
			// Searches the public methods for an int-returning getGsmSignalBar and calls it on the
			// object; only a result from 0 to 4 is returned.
			if (SignalStrength == null || object == null)
				return -1;

			Method[] methods = SignalStrength.getMethods();
			for (Method method : methods) {
				method.setAccessible(true);
				if (!method.getReturnType().equals(int.class))
					continue;

				if (!method.getName().equals("getGsmSignalBar"))
					continue;

				// get value
				try {
					Object ret = method.invoke(object);
					if (ret == null)
						return -1;

					int signalBar = (Integer) ret;
					if (signalBar < 0 || signalBar > 4)
						return -1;// error

					return signalBar;
				} catch (Exception e) {
					// do nothing
				}
				// The search stops at the first matching method even if its call threw, and falls
				// through to -1.
				break;
			}
			// all failed
			return -1;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);

			// The telephony manager doubles as a flag that the listener is already registered.
			if (mTelephonyManager == null) {
				mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				mPhoneStateListener = new PhoneStateListener() {
					@Override
					public void onServiceStateChanged(ServiceState serviceState) {
						super.onServiceStateChanged(serviceState);
						mState = serviceState.getState();
						update();
					}

					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						super.onSignalStrengthsChanged(signalStrength);

						int bm;
						// For GSM, the reflective bar is used directly when it exists. Otherwise
						// the raw GSM strength value goes to the thresholds below.
						if (signalStrength.isGsm()) {
							bm = getSignalBar(SignalStrength.class, signalStrength);
							if (bm != -1) {
								mSignalStrengthValue = bm;
								update();
								return;
							}
							bm = signalStrength.getGsmSignalStrength();
						}
						else {
							// A negative EVDO dBm is preferred over CDMA. It is converted as (dBm
							// + 113) / 2, rounded, so -85 dBm gives 14 and then bar 3. With
							// neither negative, bm stays 0 and gives bar 0.
							int asu = 0;
							if (signalStrength.getEvdoDbm() < 0)
								asu = signalStrength.getEvdoDbm();
							else if (signalStrength.getCdmaDbm() < 0)
								asu = signalStrength.getCdmaDbm();

						    if (asu < 0)
							    bm = Math.round((asu + 113.0F) / 2.0F);
						    else
							    bm = 0;
						}
						
                        // 99 or more and any negative value give -1; 16 and up give 4, 12 to 15
                        // give 3, 8 to 11 give 2, 4 to 7 give 1, and 0 to 3 give 0. For example,
                        // 10 gives bar 2, which update shows as l3.
                        if (bm >= 99) {
                            mSignalStrengthValue = -1;
                        } else if (bm >= 16) {
                            mSignalStrengthValue = 4;
                        } else if (bm >= 12) {
                            mSignalStrengthValue = 3;
                        } else if (bm >= 8) {
                            mSignalStrengthValue = 2;
                        } else if (bm >= 4) {
                            mSignalStrengthValue = 1;
                        } else if (bm >= 0) {
                            mSignalStrengthValue = 0;
                        } else {
                            mSignalStrengthValue = -1;
                        }

						update();
					}
				};
				// Both kinds of event are requested, so every service-state or strength change
				// refreshes the widget.
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
			}
			// Asks the system to recreate the service if it is killed. A fresh instance has a null
			// manager, so it registers again.
			return START_STICKY_COMPATIBILITY;
		}

		@Override
		public void onDestroy() {
			if (mPhoneStateListener != null && mTelephonyManager != null) {
				// LISTEN_NONE stops the callbacks, so update is not called on a destroyed service.
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
				mPhoneStateListener = null;
			}
			super.onDestroy();
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			// The service is only started, never bound.
			return null;
		}
		
		private void setIconAndStatus(Context context, int iconResource, String status) {
			// A full view set is rebuilt each time, so the click intent must be attached again on
			// every update.
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.main);

			updateViews.setTextViewText(R.id.WidgetText, status);
			updateViews.setImageViewResource(R.id.WidgetImage, iconResource);

			// register for clicks - we want to broadcast.
			Intent activeIntent = new Intent(context, SwitchWidget.class);
			activeIntent.setAction(ACTION_WIDGET_RECEIVER);
			// With a fixed request code and intent, every update reuses the same broadcast.
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, activeIntent, 0);
			updateViews.setOnClickPendingIntent(R.id.WidgetLay1, actionPendingIntent);

			// Push update for this widget to the home screen
			ComponentName thisWidget = new ComponentName(context, SwitchWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Updating by component name reaches every instance of this widget at once.
			manager.updateAppWidget(thisWidget, updateViews);
		}

        /**
         * Used as is if a strength callback arrives before the first service-state callback, which
         * would show the "off" text.
         */
        public int mState = ServiceState.STATE_POWER_OFF;
        /**
         * -1 means unknown and shows the l0 icon.
         */
        public int mSignalStrengthValue = -1;
        private TelephonyManager mTelephonyManager = null;
        private PhoneStateListener mPhoneStateListener = null;
    }
}
