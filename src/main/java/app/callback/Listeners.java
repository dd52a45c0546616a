/*
 * Declares a callback that is handed a Kotlin Result of T.
 */
package app.callback;

import kotlin.Result;

public interface Listeners<T> {
	public static interface Listener<T> {
		public void onResult(Result<T> result);
	}
}
