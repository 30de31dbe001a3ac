// Small working replacement for an HTTP library's callback, which is not served here: FinalHttp
// calls these on the main thread.
package net.tsz.afinal.http;

/**
 * Has no progress(boolean, int) as afinal's callback does, so FinalHttp alone sets how often
 * onLoading is heard.
 */
public abstract class AjaxCallBack<T> {
	public void onStart() {
	}

	/** count: the whole length in bytes; current: the bytes there so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
