// Stand-in for Google Play services' AccountPicker: the intent that opens the account chooser, with its choices
// as extras. The chooser itself belongs to the device; a test answers it with the activity result.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AccountPicker {
	public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
		intent.setPackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);
		intent.putExtra("selectedAccount", selectedAccount);
		intent.putExtra("allowableAccounts", allowableAccounts);
		intent.putExtra("allowableAccountTypes", allowableAccountTypes);
		intent.putExtra("alwaysPromptForAccount", alwaysPromptForAccount);
		intent.putExtra("descriptionTextOverride", descriptionOverrideText);
		intent.putExtra("authTokenType", addAccountAuthTokenType);
		intent.putExtra("addAccountRequiredFeatures", addAccountRequiredFeatures);
		intent.putExtra("addAccountOptions", addAccountOptions);
		return intent;
	}
}
