package com.lorvimex.androidplugin.accountinfo;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Headless fragment added by AccountInfoPlugin.init; it checks permissions once the host activity
 * exists, then reads device accounts and matching contacts on request.
 */
@SuppressLint("NewApi")
public class AccountInfoController extends Fragment {
	public static final String TAG = "AccountInfoController";

	private IAccountCallback iAccountCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	public void init(){
		checkPermision();
	}

	public void setEmailAccountCallbackListener(IAccountCallback _iAccountCallback){
		iAccountCallback = _iAccountCallback;
	}
	
	public String getEmailAccount(){
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(getActivity().getBaseContext()).getAccounts();
		String email = "";
		for (int index = 0; index < accounts.length; index++) {
			Account account = accounts[index];
			if (emailPattern.matcher(account.name).matches()) {
				email = account.name + "_";
			}
		}
		Log.d("DeviceInfoController" , " getEmailAccount " +  email);
		showToastMessage("[DeviceInfoController] getEmailAccount "  + email);
		return email;
	}

	/**
	 * Returns early only when checkPermision returns false. The callback, if set, always gets
	 * exactly one of GetAccountComplete or GetAccountFail. With no accounts, or a null first name,
	 * it always gets GetAccountFail.
	 */
	public void getEmail() {
		if (!checkPermision()){
			return;
		}

		String emailList = null;
		String name = null;
		String phone = null;

		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Pattern phonePattern = Patterns.PHONE;

		Account[] accounts = AccountManager.get(getActivity().getBaseContext()).getAccounts();

		String possibleEmail = null;
		if (accounts.length > 0 && accounts[0].name != null) {
			possibleEmail = accounts[0].name;
			// One "data1 = ?" is added per account, in the same order as listArgs. Three accounts
			// give three placeholders and three arguments.
			String where = "data1 = ?";
			List listArgs = new ArrayList();
			listArgs.add(possibleEmail);
			// Every account is sorted into the email and phone lists; the first is already in where.
			for (int index = 0; index < accounts.length; index++) {
				if (index > 0) {
					where += " or data1 = ?";
					listArgs.add(accounts[index].name);
				}

				// An account name goes into emailList or phone, not both; email is tested first.
				if (emailPattern.matcher(accounts[index].name).matches()) {
		            if (emailList == null) {
			            emailList = accounts[index].name;
	                } else {
			            emailList += "," + accounts[index].name;
	                }
				}
				else if (phonePattern.matcher(accounts[index].name).matches()) {
		            if (phone == null) {
			            phone = accounts[index].name;
	                } else {
			            phone += "," + accounts[index].name;
	                }
				}
			}

			// The array length must equal the placeholder count in where, or the query fails.
			String[] args = (String[]) listArgs.toArray(new String[listArgs.size()]);
			ContentResolver cr = getActivity().getContentResolver();
			Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, where, args, null);

			String id = null;
			while (cursor.moveToNext()) {
				id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
				String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
		        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
				// Keeps the longest display name seen across all matching email rows; a row with none is skipped.
				if(name == null) {
					name = displayName;
				}
				else {
					if(displayName != null && displayName.length() > name.length()) {
						name = displayName;
					}
				}
				Log.v("Got contacts", "ID " + id + " Email : " + email + " Name : " + name);
			}
			cursor.close();
			// The id comes from the last row read, so phone numbers are looked up for one contact
			// only. The numbers found are logged, not stored.
			if(id!=null) {
				Cursor cursor2 = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", new String[]{id}, null);
				while (cursor2.moveToNext()) {
					String phoneNumber = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					Log.v("Got contacts", "phone" + phoneNumber);
				}
				cursor2.close();
			}
		}

		if(iAccountCallback != null){
			// Phone is reported only together with a name, as "name,phone". A name or phone
			// without emailList leads to GetAccountFail.
			if(emailList != null && name != null && phone != null) iAccountCallback.GetAccountComplete(emailList, (name + "," + phone));
			else if(emailList != null && name != null) iAccountCallback.GetAccountComplete(emailList, (name));
			else if(emailList != null) iAccountCallback.GetAccountComplete(emailList, (""));
			else iAccountCallback.GetAccountFail();
		}

		Log.v("Device Info Controller", "name: " + name + " emailList: " + emailList + " phone: " + phone);
	}

	void showToastMessage(String message){
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	private static final int REQUEST_ACCOUNT_INFO = 0x0303;

	// Permissions required to read account info
	private static String[] PERMISSIONS_ACCOUNT_INFO = {
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.ACCOUNT_MANAGER,
			Manifest.permission.GET_ACCOUNTS_PRIVILEGED,
			Manifest.permission.READ_CONTACTS
	};

	/**
	 * Returns false, and requests the permissions, when GET_ACCOUNTS or READ_CONTACTS is missing, or
	 * when a rationale is due for ACCOUNT_MANAGER or GET_ACCOUNTS_PRIVILEGED. Those two are not granted
	 * to ordinary apps, so they pass when missing without a rationale.
	 */
	private boolean checkPermision(){
		if (PermissionController.isMNC()) {
			// Check if the GET_ACCOUNTS permission, and READ_CONTACTS for the contact lookup, have been granted
			if (getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
					|| getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				// Permission is not granted
				// Should we show an explanation?
				if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)
						|| getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
					// Explain why the permission is needed
					Log.i(TAG, "Displaying ACCOUNT INFO permission rationale to provide additional context.");
					Toast.makeText(getActivity(), "ACCOUNT INFO permission is needed to READ ACCOUNT INFO.", Toast.LENGTH_SHORT).show();
				}
				// Requested on first use too, since no rationale is due before the first request
				requestPermissions(PERMISSIONS_ACCOUNT_INFO, REQUEST_ACCOUNT_INFO);
				return false;
			}

			// Check if the ACCOUNT_MANAGER permission has been granted
			if (getActivity().checkSelfPermission(Manifest.permission.ACCOUNT_MANAGER) != PackageManager.PERMISSION_GRANTED ) {
				// Permission is not granted
				// Should we show an explanation?
				if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCOUNT_MANAGER)) {
					// Explain why the permission is needed and request it
					Log.i(TAG, "Displaying ACCOUNT INFO permission rationale to provide additional context.");
					Toast.makeText(getActivity(), "ACCOUNT INFO permission is needed to READ ACCOUNT INFO.", Toast.LENGTH_SHORT).show();
					requestPermissions(PERMISSIONS_ACCOUNT_INFO, REQUEST_ACCOUNT_INFO);
					return false;
				}
			}

			// Check if the GET_ACCOUNTS_PRIVILEGED permission has been granted
			if (getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS_PRIVILEGED) != PackageManager.PERMISSION_GRANTED ) {
				// Permission is not granted
				// Should we show an explanation?
				if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS_PRIVILEGED)) {
					// Explain why the permission is needed and request it
					Log.i(TAG, "Displaying ACCOUNT INFO permission rationale to provide additional context.");
					Toast.makeText(getActivity(), "ACCOUNT INFO permission is needed to READ ACCOUNT INFO.", Toast.LENGTH_SHORT).show();
					requestPermissions(PERMISSIONS_ACCOUNT_INFO, REQUEST_ACCOUNT_INFO);
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is inspected, which belongs to GET_ACCOUNTS, the first entry
		// in the request. The result is reported, and getEmail is not retried.
		if (requestCode == REQUEST_ACCOUNT_INFO) {
			Log.i(TAG,"Received response for Read Account info permission request.");
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG,"Read Account Info permission has now been granted.");
				Toast.makeText(getActivity(), "Read Account Info Permission has been granted.", Toast.LENGTH_SHORT).show();
			}else{
				Log.i(TAG, "Read Account Info permission was NOT granted.");
				Toast.makeText(getActivity(), "Read Account Info Permissions were not granted.", Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
