// Test-only changes to the replacement server's data: a plan or a drive size for a test's user.
package server;

import java.util.HashMap;
import java.util.Map;

public class TestAccounts {

	/** Gives a user one active plan in place of the ones it had (for tests; nothing is paid). */
	public static void setPlan(String email, String plan, long termdate) throws Exception {
		synchronized (CloudServer.store) {
			Map<String, Long> plans = CloudServer.store.plans(CloudServer.store.byEmail(email));
			plans.clear();
			plans.put(plan, termdate);
			CloudServer.store.save();
		}
	}

	/** Gives a user's cloud service this size in bytes (for tests: a full drive without filling it). */
	public static void setQuota(String email, long bytes) throws Exception {
		synchronized (CloudServer.store) {
			if (CloudServer.store.quotas == null)
				CloudServer.store.quotas = new HashMap<>();
			CloudServer.store.quotas.put(CloudServer.store.byEmail(email).id, bytes);
			CloudServer.store.save();
		}
	}

	/** Leaves a user with no device (as an account before its device is set up). */
	public static void removeDevice(String email) throws Exception {
		synchronized (CloudServer.store) {
			CloudServer.store.byEmail(email).noDevice = true;
			CloudServer.store.save();
		}
	}
}
