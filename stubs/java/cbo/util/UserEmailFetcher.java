// Stand-in for the cbo.util account e-mail fetcher, which is not served: the name of the first
// account the AccountManager shows this app.
package cbo.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class UserEmailFetcher {

	/** The first account's name, or null when there is none or the app may not read accounts. */
	public static String getEmail(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccounts();
			return accounts.length > 0 ? accounts[0].name : null;
		} catch (SecurityException e) {
			return null;
		}
	}
}
