/*
 * Resolves a host name to an IP address off the calling thread and reports the outcome as a
 * RESOLVE event through EventReporter. The public resolve checks the host, then hands a
 * ResolveTask to TaskRunner. That task starts a second thread for the blocking lookup and waits on
 * a ConditionVariable for up to 20 seconds. On timeout it interrupts the lookup thread and reports
 * TIMEOUT. The lookup thread checks its interrupt flag before calling the listener, so a result
 * that arrives after that interrupt is not reported.
 */
package mobi.oneway.sdk.port;

import android.os.ConditionVariable;

import java.net.InetAddress;
import java.net.UnknownHostException;

import mobi.oneway.sdk.common.types.ActionType;
import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.types.ResolveError;
import mobi.oneway.sdk.common.types.ResultStatus;
import mobi.oneway.sdk.common.result.ApiResult;
import mobi.oneway.sdk.common.util.TaskRunner;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.webview.EventReporter;

public class Resolve {

	/**
	 * Callbacks may arrive on a background thread, or synchronously from resolve when the host is
	 * rejected.
	 */
	public interface IResolveHostListener {
		void onResolve(String host, String ip);

		void onFailed(String host, ResolveError error, String errorMessage);
	}

	/**
	 * Runs on a TaskRunner background thread and puts the lookup on its own inner thread, so the
	 * wait for it can be bounded.
	 */
	private static class ResolveTask extends Thread {

		private String host;
		private IResolveHostListener listener;

		ResolveTask(String host, IResolveHostListener listener) {
			this.host = host;
			this.listener = listener;
		}

		@Override
		public void run() {
			// Starts closed; only the lookup thread opens it, which lets block return before the
			// limit.
			final ConditionVariable cv = new ConditionVariable();
			Thread thread = null;

			try {
				thread = new Thread(new Runnable() {
					@Override
					public void run() {

						try {
							String ip = InetAddress.getByName(host).getHostAddress();

							if (!Thread.currentThread().isInterrupted()) {
								listener.onResolve(host, ip);
							}

						} catch (UnknownHostException e) {

							Logger.exception("Unknown host", e);

							if (!Thread.currentThread().isInterrupted()) {
								listener.onFailed(host, ResolveError.UNKNOWN_HOST, e.getMessage());
							}
						}

						// Reached once the lookup ends (reported unless the wait timed out first), and it
						// releases the waiting block.
						cv.open();
					}
				});

				thread.start();

			} catch (Exception e) {
				Logger.exception("resolving host Exception", e);

				// If the inner thread cannot be created or started, the failure goes to the
				// listener as UNEXPECTED_EXCEPTION.
				listener.onFailed(host, ResolveError.UNEXPECTED_EXCEPTION, e.getMessage());
			}

			// wait up to 20 seconds for the lookup to finish
			boolean reachedConditionState = cv.block(20000);

			// block returns false only when 20000 ms pass without cv.open; a null thread means the
			// lookup never started.
			if (!reachedConditionState && thread != null) {

				thread.interrupt();

				listener.onFailed(host, ResolveError.TIMEOUT, "Timeout");
			}
		}
	}

	@ApiMethod
	public static ApiResult resolve(final String id, String host) {
		boolean methodIsExecuted = resolve(host, new IResolveHostListener() {
			@Override
			public void onResolve(String host, String ip) {
				EventReporter.report(ActionType.RESOLVE, ResultStatus.COMPLETE, id, host, ip);
			}

			@Override
			public void onFailed(String host, ResolveError error, String errorMessage) {
				EventReporter.report(ActionType.RESOLVE, ResultStatus.FAILED, id, host, error.name(), errorMessage);
			}
		});

		return methodIsExecuted ? ApiResult.success(id) : ApiResult.error(ResolveError.INVALID_HOST, id);
	}

	private static boolean resolve(String host, IResolveHostListener listener) {
		boolean isExecuted = true;

		// "ab" (length 2) is rejected here with INVALID_HOST, both as an event and as the returned
		// error; "a.b" (length 3) goes on to the lookup.
		if (host == null || host.length() < 3) {
			isExecuted = false;
			listener.onFailed(host, ResolveError.INVALID_HOST, "Host is NULL");
		} else {
			TaskRunner.runInBackground(new ResolveTask(host, listener));
		}
		return isExecuted;
	}
}
