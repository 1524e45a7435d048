/*
 * Base class for requests that a web page sends to the native app. Each subclass implements
 * call(), usually by delegating to the handler's call interface. Results go back to the page by
 * loading a javascript: URL into the handler's WebView. Both injectJavascript helpers post a
 * runnable to the WebView, so the load happens on the view's thread rather than on the caller's
 * thread.
 */
package com.Renrivo.android.chayns.calls.action.base;

import android.os.Looper;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;

public abstract class BaseChaynsCall {

	private Object addJSONParam;

	/**
	 * Loads the string unchanged, so the caller must supply a complete URL or javascript: snippet.
	 */
	protected void injectJavascript(final BaseCallsInterface _requestHandler, final String _value) {
		_requestHandler.getWebView().post(new Runnable() {
			@Override
			public void run() {
				_requestHandler.getWebView().loadUrl(_value);
			}
		});
	}

	/**
	 * Wraps retVal together with addJSONParam and serialises it through the handler. The named JS
	 * function is called only if it exists on the page; a null callback name posts nothing.
	 */
	protected void injectJavascript(final BaseCallsInterface _requestHandler, final String _callback, Object retVal) {
		if (_callback != null) {
			final ChaynsCallReturn jsonObject = new ChaynsCallReturn(addJSONParam, retVal);
			_requestHandler.getWebView().post(new Runnable() {
				@Override
				public void run() {
					// The script is loaded only when the runnable executes on the main looper.
					if (Looper.myLooper() == Looper.getMainLooper())
						_requestHandler.getWebView().loadUrl("javascript: if (typeof " + _callback + " === 'function') { " + _callback + "(" + _requestHandler.getJSONString(jsonObject) + "); }");
				}
			});
		}
	}

	public abstract void call(final BaseCallsInterface _requestHandler);

	public static class ChaynsCallReturn<T> {

		private Object addJSONParam;
		private T retVal;

		public ChaynsCallReturn(Object addJSONParam, T retVal) {
			this.addJSONParam = addJSONParam;
			this.retVal = retVal;
		}
	}
}
