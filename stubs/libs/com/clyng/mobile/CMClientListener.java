// Stand-in for com.clyng.mobile.CMClientListener of the Clyng marketing SDK: the result callback of a call.
package com.clyng.mobile;

public interface CMClientListener {

	void onSuccess();

	void onError(Exception exception);
}
