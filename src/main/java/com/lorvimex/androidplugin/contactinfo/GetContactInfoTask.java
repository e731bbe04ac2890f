/*
 * AsyncTask that reads all contacts off the UI thread and passes three comma-joined lists of
 * names, numbers and emails to an IGetContactInfoTask. onPreExecute shows a spinner dialog on the
 * activity that cannot be cancelled, doInBackground runs getContacts, and onPostExecute dismisses
 * the dialog. The listener is called from inside getContacts, so it runs on the background thread
 * before the dialog is dismissed. publishProgress is never called, so onProgressUpdate does not
 * run.
 */
package com.lorvimex.androidplugin.contactinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;

public class GetContactInfoTask extends AsyncTask<Void, Integer, Void>{
	private IGetContactInfoTask iGetContactInfoTask;
	private Activity activity;
	private ProgressDialog mProgress;
	public GetContactInfoTask(Activity activity, IGetContactInfoTask iGetContactInfoTask) {
		super();
		this.activity = activity;
		this.iGetContactInfoTask = iGetContactInfoTask;
	}

	@Override
	protected void onPreExecute() {
		ShowLoading();
		Log.d(GetContactInfoTask.class.getSimpleName(), "got contact onPreExecute");
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d(GetContactInfoTask.class.getSimpleName(), "doInBackground");
		getContacts();
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		Log.d(GetContactInfoTask.class.getSimpleName(), "got contact onProgressUpdate: " + values[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		HideLoading();
		Log.d(GetContactInfoTask.class.getSimpleName(), "got contact onPostExecute: " + result);
	}

	/**
	 * Builds the dialog once per task and reuses it afterwards. HideLoading relies on this having
	 * run first, which onPreExecute ensures.
	 */
	public void ShowLoading() {
		if (mProgress == null) {
			mProgress = new ProgressDialog(activity);
			mProgress.setCancelable(false);
			mProgress.setMessage("Getting Contacts Please wait...");
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mProgress.show();
	}

	public void HideLoading() {
		mProgress.dismiss();
	}
	
	// get contact by using content resolver
	public void getContacts() {
		Uri contactUri = ContactsContract.Contacts.CONTENT_URI; 
		Uri phoneUri = CommonDataKinds.Phone.CONTENT_URI; 
		Uri emailUri = CommonDataKinds.Email.CONTENT_URI;
		
		ContentResolver contentResolver = activity.getContentResolver(); 						
		Cursor cursor = contentResolver.query(contactUri, null, null, null, null); 
		// An empty contacts cursor reports failure. Otherwise completion is reported, with all
		// three strings null when no contact has a phone.
		if(cursor.getCount() > 0) { 			
			String contactName = null;
            String contactNumber = null;
            String contactEmail = null;
			// These count the entries added to each list and are logged at the end. Names and
			// numbers grow by one per phone row, and emails grow by one per contact that has a
			// phone.
			int nCount = 0;
			int pCount = 0;
			int eCount = 0;
			while (cursor.moveToNext()) { 
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
				if(hasPhoneNumber > 0) {
					//This is to read multiple phone numbers associated with the same contact
					Cursor phoneCursor = contentResolver.query(phoneUri, 
					                         null, 
					                         ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
					                         new String[]{contactId}, null);
					while (phoneCursor.moveToNext()) {
						String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
						
						// One name is added per phone row, so names line up with numbers. For
						// example, Ann with 111 and 222 gives "Ann,Ann" and "111,222". A null
						// name becomes "none", as a null number does.
						if (name != null) {
							if (contactName != null) {
			                    contactName = contactName + "," + name;
			                    nCount++;
			                } else {
			                    contactName = name;
			                    nCount++;
			                }
						} else {
							contactName = contactName == null ? "none" : contactName + ",none";
							nCount++;
						}
		                
		                if (phoneNumber != null) {
		                	if (contactNumber != null) {
			                	contactNumber = contactNumber + "," + phoneNumber;
			                	pCount++;
			                } else {
			                	contactNumber = phoneNumber;
			                	pCount++;
			                }
		                } else {
		                	if (contactNumber == null) {
		                		contactNumber = "none";
		                		pCount++;
		                	} else {
		                		contactNumber = contactNumber + ",none";
				                pCount++;
		                	}
		                }
					}
					
					phoneCursor.close();
					
					// Read every email id associated with the contact
					Cursor emailCursor = contentResolver.query(emailUri,    
				               null, 
				               ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
				               new String[]{contactId}, null); 
					// Each email row overwrites the previous one, so only the last email of a
					// contact is kept, and a contact with no email adds "none". For example, Ann
					// with phones 111 and 222 and emails a and b gives names "Ann,Ann", numbers
					// "111,222" and emails "b". The email list therefore lines up with contacts,
					// not with phone rows.
					String email = null;
					while (emailCursor.moveToNext()) { 			
						email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}
                	
					if (email != null) {
	                	if (contactEmail != null) {
	                		contactEmail = contactEmail + "," + email;
	                		eCount++;
	                    } else {
	                    	contactEmail = email;
	                    	eCount++;
	                    }
	                } else {
	                	if (contactEmail == null) {
	                		contactEmail = "none";
	                		eCount++;
	                	} else {
	                		contactEmail = contactEmail + ",none";
	                		eCount++;
	                	}
	                }
					emailCursor.close();
				}
			}
			
			Log.d(GetContactInfoTask.class.getSimpleName(), "name count " + nCount + " phone count "+ pCount+ " email count " + eCount);
			
			// This runs on the background thread, before onPostExecute hides the dialog.
			iGetContactInfoTask.GetContactInfoTaskComplete(contactName, contactNumber, contactEmail);
		} else {
			iGetContactInfoTask.GetContactInfoTaskFail();
		}
		// The contacts cursor is closed after whichever callback ran.
		cursor.close();
	}
}
