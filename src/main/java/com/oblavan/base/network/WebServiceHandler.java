package com.oblavan.base.network;

/**
 * Answer of one WebSerivceManager call, delivered on the UI thread. error is null on success.
 */
public interface WebServiceHandler {
	void result(Object res, String error);
}
