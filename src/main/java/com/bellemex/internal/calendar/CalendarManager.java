/*
 * Downloads an iCalendar file, asks the user to confirm its events, and saves them to the device
 * calendar. fetchCalendarWithDialog starts FetchCalendarTask only when the calendar backend has a
 * calendar id. That task requests the click URL, downloads and parses the file in the background,
 * and then lists the events in a confirmation dialog. Ok starts StoreCalendarEventsTask, which
 * writes through the shared BaseCalendar and then shows a success dialog; Cancel notifies the
 * event listener. Failures go to the error listener, and dialog show and dismiss calls are posted
 * through uiHandler.
 */
package com.bellemex.internal.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.NetworkException;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.calendar.ICalParser.ICalParseException;
import com.bellemex.internal.calendar.ICalParser.ICalParser;
import com.bellemex.internal.interfaces.WSCalendarEventListener;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.managers.ModalWindowManager;
import com.bellemex.internal.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.List;

public final class CalendarManager {
	private static final int ICS_VERSION = 14;
	private HttpManager httpManager;
	private Handler uiHandler;
	private final String userAgent;
	private WSCalendarEventListener eventListener;
	private AdErrorEventListener errorListener;
	private final BaseCalendar adCalendar;
	private Context calendarContext;

	public static CalendarManager get(Context context, String userAgent) {
		// Each call builds a new manager with its own HttpManager and calendar backend; nothing is
		// cached.
		return new CalendarManager(context, userAgent);
	}

	private CalendarManager(Context context, String userAgent) {
		this.calendarContext = context;
		this.userAgent = userAgent;
		this.httpManager = new HttpManager();
		// A Handler built with no arguments binds to the looper of the constructing thread. Dialog
		// work is posted there, so the manager must be created on a thread with a looper, normally
		// the main thread.
		this.uiHandler = new Handler();
		this.adCalendar = getCalendar();
	}

	private BaseCalendar getCalendar() {
		// The backend is always a ModernCalendar built from the same context.
		BaseCalendar calendar = new ModernCalendar(calendarContext);

		return calendar;
	}

	public void setErrorEventListener(AdErrorEventListener errorListener) {
		this.errorListener = errorListener;
	}

	public void setCalendarEventListener(WSCalendarEventListener eventListener) {
		this.eventListener = eventListener;
	}

	private class FetchCalendarTask extends AsyncTask<String, Void, ICal> {
		ProgressDialog progressDialog;
		AlertDialog.Builder builder;
		boolean adFlag = false;
		/**
		 * failure and exceptionToBeThrown are set in doInBackground and read in onPostExecute.
		 * AsyncTask orders those two calls, so the values are visible on the main thread.
		 */
		private boolean failure = false;
		private Exception exceptionToBeThrown;
		private AdErrorEventListener errorListener;

		protected void setAsyncTaskErrorListener(AdErrorEventListener errorListener) {
			// This copies the manager's current error listener into the task, so a listener set on
			// the manager after this call is not seen by this task.
			this.errorListener = CalendarManager.this.errorListener;
		}

		public FetchCalendarTask() {

		}

		@Override
		protected void onPreExecute() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The dialog is indeterminate and cancelable, so the user can close it while
					// the download continues.
					progressDialog = ProgressDialog.show(calendarContext, "", "Downloading calendar events...", true, true);
				}
			});
		}

		@Override
		protected ICal doInBackground(String... params) {

			try {
				// params[0] is the calendar URL and params[1] the click URL, the order
				// fetchCalendarWithDialog passes to execute.
				InputStream is = getDownloadCalendarStream(params[0], params[1]);

				return getCalendar(is);

			} catch (IOException ioException) {
				exceptionToBeThrown = ioException;
				failure = true;

			} catch (NetworkException networkException) {
				exceptionToBeThrown = networkException;
				failure = true;

			} catch (ICalParseException iCalParseException) {
				exceptionToBeThrown = iCalParseException;
				failure = true;

			}

			// Null is returned only after a caught failure; onPostExecute branches on the failure
			// flag, not on this null.
			return null;
		}

		@Override
		protected void onPostExecute(final ICal cal) {

			if (progressDialog != null && progressDialog.isShowing()) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}

			if (failure) {
				if (errorListener != null) {

					// This falls back to SDK_ERROR unless the exception is a WSException carrying
					// its own type.
					ExceptionTypes exceptionType = ExceptionTypes.SDK_ERROR;

					if (exceptionToBeThrown instanceof WSException) {
						exceptionType = ((WSException) exceptionToBeThrown).getExceptionType();
					}

					errorListener.onFailedWithError(this, exceptionType, exceptionToBeThrown.getMessage(), exceptionToBeThrown);
				}
			} else {

				// A cancelled task shows no dialog and calls no listener.
				if (!isCancelled()) {

					builder = new AlertDialog.Builder(calendarContext);
					builder.setTitle("Add calendar events");
					String calendarMessage = "";
					try {
						// If this throws, the error listener is told, the message stays empty, and
						// the dialog is still shown.
						calendarMessage = getEventsInfo(cal);
					} catch (WSCalendarException e) {
						if (errorListener != null) {
							errorListener.onFailedWithError(this, ExceptionTypes.SDK_ERROR, e.getErrorMessage(), e);
						}
					}

					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// This pairs with onModalPresenting just before show, so
							// ModalWindowManager sees one present and one dismiss per dialog.
							ModalWindowManager.getInstance().onModalDismissed();							
						}
					});

					
					
					builder.setMessage(calendarMessage)
							.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int id) {
							// Ok closes the dialog and starts a new store task on the same parsed
							// calendar.
							uiHandler.post(new CloseDialogTask(dialog));
							new StoreCalendarEventsTask(cal).execute();
						}
					})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int id) {
									if (eventListener != null) {
										eventListener.onAddCalendarEventAttemptCancelled();
									}
									uiHandler.post(new CloseDialogTask(dialog));
								}
							});

					uiHandler.post(new Runnable() {
						@Override
						public void run() {				
							ModalWindowManager.getInstance().onModalPresenting();							
							builder.show();
						}
					});
				}
			}

		}

		private String getEventsInfo(ICal cal) throws WSCalendarException {

			List<ICalEvent> events = cal.getEvents();

			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(calendarContext);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(calendarContext);

			StringBuilder dialogMessage = new StringBuilder();

			for (ICalEvent event : events) {

				// Each event adds "summary\nstartDate startTime - endDate endTime\n". A missing
				// date prints as empty text, so an event with no end shows "... - " followed by a
				// space.
				dialogMessage.append(event.getSummary()).append("\n").append(formatOrEmpty(dateFormat, event.getStartDate())).append(" ")
						.append(formatOrEmpty(timeFormat, event.getStartDate())).append(" - ").append(formatOrEmpty(dateFormat, event.getEndDate()))
						.append(" ").append(formatOrEmpty(timeFormat, event.getEndDate())).append("\n");
			}

			// With no events the message is empty, with no leading question.
			return dialogMessage.toString().length() > 0 ? ("Are you sure you want to add following event(s)? \n" + dialogMessage
					.toString()) : "";
		}

		private String formatOrEmpty(DateFormat format, Object date) {
			// Dates are formatted only when present, so a null date never reaches
			// DateFormat.format.
			return date != null ? format.format(date) : "";
		}

		private InputStream getDownloadCalendarStream(String calendarUrl, String calendarClickUrl) throws IOException,
				NetworkException {

			return getDownloadStream(calendarUrl, calendarClickUrl);

		}

		private InputStream getDownloadStream(String calendarUrl, String calendarClickUrl) throws IOException, NetworkException {

			// The click URL is requested only for tracking; its response is ignored
			httpManager.getResponseFromHttpRequest(calendarClickUrl, userAgent);
			InputStream downloadCalendarStream = httpManager.getResponseStream(calendarUrl, userAgent);

			return downloadCalendarStream;

		}

		private ICal getCalendar(InputStream in) throws IOException, ICalParseException {
			ICalParser parser = new ICalParser();
			// The whole response is read into a string before parsing starts.
			return parser.parseICal(IOUtils.convertInputStreamToString(in));
		}

	}

	private class CloseDialogTask implements Runnable {

		DialogInterface dialog;

		CloseDialogTask(DialogInterface dialog) {
			this.dialog = dialog;
		}

		@Override
		public void run() {
			// cancel also dismisses the dialog, which fires the confirm dialog's dismiss listener
			// and so onModalDismissed.
			dialog.cancel();

		}

	}

	private class StoreCalendarEventsTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progressDialog;
		ICal calendar;
		/**
		 * This carries a storage failure from the background thread to onPostExecute.
		 */
		private WSCalendarException storeException;

		public StoreCalendarEventsTask(ICal calendar) {
			this.calendar = calendar;
		}

		@Override
		protected void onPreExecute() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The four-argument show leaves this dialog non-cancelable, so it stays up
					// until the save finishes.
					progressDialog = ProgressDialog.show(calendarContext, "", "Saving calendar events...", true);
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Storage failures are reported to the error listener instead of showing the
				// success dialog.
				adCalendar.storeCalendarEvents(calendar);
			} catch (WSCalendarException wsCalendarException) {
				storeException = wsCalendarException;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The error listener is called before the progress dialog's dismissal runs, because
			// the dismissal is only posted.
			if (storeException != null && errorListener != null) {
				errorListener.onFailedWithError(this, ExceptionTypes.SDK_ERROR, storeException.getErrorMessage(), storeException);
			}
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					// After a failure no success dialog appears; the listener call above is the
					// only outcome.
					if (storeException != null) {
						return;
					}

					new AlertDialog.Builder(calendarContext).setTitle("Add calendar events").setMessage("Event(s) added successfully.")
							.setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog, int id) {
									if (eventListener != null) {
										// onCalendarItemSaved fires only when the user taps Ok on
										// the success dialog, not as soon as the save ends.
										eventListener.onCalendarItemSaved();
									}
									uiHandler.post(new CloseDialogTask(dialog));
								}
							}).show();
				}
			});
		}

	}

	public void fetchCalendarWithDialog(String calendarUrl, String calendarClickUrl) {
		// Without a device calendar nothing happens and no listener is called.
		if (adCalendar.hasCalendar()) {
			FetchCalendarTask fetchCalendarTask = new FetchCalendarTask();
			fetchCalendarTask.setAsyncTaskErrorListener(errorListener);
			fetchCalendarTask.execute(calendarUrl, calendarClickUrl);
		}
	}

	public void disconnectHttpConnection() {
		// This closes the shared HttpManager connection, which a download in progress is using.
		httpManager.disconnect();
	}

}
