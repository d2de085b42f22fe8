/*
 * Wraps android.util.Log so each instance logs under one tag: "Tlog" by default, or "TL_" plus the
 * argument, so Logger("Foo") logs as "TL_Foo".
 */
package jp.co.a.bookformat;

import android.util.Log;

public final class Logger {
	private String tag = null;

	public Logger() {
		this.tag = "Tlog";
	}

	public Logger(String arg) {
		this.tag = "TL_" + arg;
	}

	public final void error(String msg) {
		Log.e(this.tag, msg);
	}

	public final void warn(String msg) {
		Log.w(this.tag, msg);
	}

	public final void info(String msg) {
		Log.i(this.tag, msg);
	}

	public final void debug(String msg) {
		Log.d(this.tag, msg);
	}

	public final void verbose(String msg) {
		Log.v(this.tag, msg);
	}
}
