/*
 * A fragment with no view that reads the device contacts and reports comma-joined names and phone
 * numbers through an IContactCallback. It has three read paths. getContact runs a CursorLoader
 * over phone rows, and the result arrives in onLoadFinished. getContactsTask checks READ_CONTACTS
 * and starts a GetContactInfoTask, which answers through GetContactInfoTaskComplete or
 * GetContactInfoTaskFail. getContacts queries the resolver on the calling thread. The listener
 * must be set before a result arrives, because every path skips the callback while it is null.
 */
package com.lorvimex.androidplugin.contactinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;
import android.widget.Toast;

import com.lorvimex.androidplugin.utils.PermissionController;

@SuppressLint("NewApi")
public class ContactController extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, IGetContactInfoTask {
	public static final String TAG = "ContactController";
	private IContactCallback iContactCallback;
	private Activity activity;
	/**
	 * Request code that onRequestPermissionsResult uses to pick out this request from the ones it
	 * passes to super.
	 */
	private static final int REQUEST_CONTACT = 778;
	private static String[] PERMISSIONS_CONTACT = {Manifest.permission.READ_CONTACTS};
	/**
	 * The single loader id shared by initLoader, restartLoader and destroyLoader.
	 */
	private final int loaderId = 0;
	/**
	 * Becomes true after the first initLoader, so later getContact calls restart the loader.
	 * destroyLoader sets it back to false.
	 */
	private boolean hasInit = false;
	public ContactController() {
		// Required empty public constructor
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Stores the host activity the first time it is available and keeps the first non-null value
	 * it gets.
	 */
	private void getActivityInstance() {
		if (activity == null) {
			activity = this.getActivity();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loads every phone data row with all columns and no selection or sort order. The cursor
		// is delivered to onLoadFinished.
		Uri uri = CommonDataKinds.Phone.CONTENT_URI;
        return new CursorLoader(this.getActivity().getBaseContext(), uri,
                null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Failure is reported only for an empty cursor. If every row is skipped, success is still
		// reported, with both strings null.
		if (cursor.getCount() > 0) {
            String contactName = null;
            String contactNumber = null;
            while (cursor.moveToNext()) {
                String name = cursor.getString(
                        cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(
                        cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));

                // A skipped row adds to neither list, so the names and numbers stay aligned by
                // position. For example, the rows (Ann,111), (null,222) and (Bob,333) give
                // "Ann,Bob" and "111,333".
                if (name == null || number == null) {
                    continue;
                }

                if (contactName != null) {
                    contactName = contactName + "," + name;
                } else {
                    contactName = name;
                }
                
                if (contactNumber != null) {
                	contactNumber = contactNumber + "," + number;
                } else {
                	contactNumber = number;
                }
            }
            if(iContactCallback != null) {
            	iContactCallback.GetContactComplete(contactName, contactNumber);
            }
        } else {
        	if (iContactCallback != null) {
        		iContactCallback.GetContactFail();
        	}
        }
	}
	
	/**
     * Set this fragment's callback listener.
     */
	public void setContactControllerCallbackListener(IContactCallback callbackListener) {
        iContactCallback = callbackListener;
    }
  
	/**
	 * The first call creates the loader. Later calls restart it, so a fresh query runs instead of
	 * the last cursor being delivered again.
	 */
	public void getContact() {
		if(!hasInit) {
			hasInit = true;
			this.getLoaderManager().initLoader(loaderId, new Bundle(), this);
			Log.d(TAG, "init loader");
		} else {
			this.getLoaderManager().restartLoader(loaderId, new Bundle(), this);
			Log.d(TAG, "restart loader");
		}
	}
	
	public void getContactsTask() {
		// The task starts only when the permission is already held. Otherwise a permission request
		// is shown and nothing runs, and onRequestPermissionsResult does not retry, so the caller
		// has to call again.
		if (checkPermision()) {
			GetContactInfoTask getInfoTask = new GetContactInfoTask(this.getActivity(), this);
			getInfoTask.execute();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	// get contact by using content resolver
	public void getContacts() {
		// Runs every query on the calling thread. For each contact whose HAS_PHONE_NUMBER is above
		// zero, it adds one name entry and one number entry per phone row, so both lists keep the
		// same length. Names, numbers and emails are also collected as text in output.
		Uri contactUri = ContactsContract.Contacts.CONTENT_URI; 
		Uri phoneUri = CommonDataKinds.Phone.CONTENT_URI; 
		Uri emailUri = CommonDataKinds.Email.CONTENT_URI;
		
		StringBuffer output = new StringBuffer();		 
		ContentResolver contentResolver = this.getActivity().getContentResolver(); 						
		Cursor cursor = contentResolver.query(contactUri, null, null, null, null); 
		// Failure is reported only when there are no contacts at all. Contacts that have no phone
		// give success with both strings null.
		if(cursor.getCount() > 0) { 			
			String contactName = null;
            String contactNumber = null;
			while (cursor.moveToNext()) { 
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				// HAS_PHONE_NUMBER is read as a string and parsed, and a contact with zero phones
				// contributes nothing to the callback strings.
				int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
				if(hasPhoneNumber > 0) {
					output.append("\n First Name:" + name);
					//This is to read multiple phone numbers associated with the same contact
					Cursor phoneCursor = contentResolver.query(phoneUri, 
					                         null, 
					                         ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
					                         new String[]{contactId}, null);
					
					// The phone query is limited to this contact's id and returns one row per
					// number.
					while (phoneCursor.moveToNext()) {
						String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
						output.append("\n Phone number:" + phoneNumber);
						
						// A null name becomes "none" so the name list keeps one entry per phone
						// row too.
						if (name != null) {
							if (contactName != null) {
			                    contactName = contactName + "," + name;
			                } else {
			                    contactName = name;
			                }
						} else {
							contactName = contactName == null ? "none" : contactName + ",none";
						}
		                
		                if (phoneNumber != null) {
		                	if (contactNumber != null) {
			                	contactNumber = contactNumber + "," + phoneNumber;
			                } else {
			                	contactNumber = phoneNumber;
			                }
		                } else {
		                	// A null number becomes "none" so that position i in both lists refers
		                	// to the same phone row. For example, Ann with 111 and a null row
		                	// gives "Ann,Ann" and "111,none".
		                	if (contactNumber == null) {
		                		contactNumber = "none";
		                	} else {
		                		contactNumber = contactNumber + ",none";
		                	}
		                }
					}
					
					// Each contact opens its own phone and email cursors, so each one is closed
					// inside the loop.
					phoneCursor.close();
					
					// Read every email id associated with the contact
					Cursor emailCursor = contentResolver.query(emailUri,    
				               null, 
				               ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
				               new String[]{contactId}, null); 
					
					while (emailCursor.moveToNext()) { 
						String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						
						// Emails are added to output only and are not passed to the callback.
						output.append("\nEmail:" + email);
					}
				
					emailCursor.close();
				}
			
				output.append("\n");
			}
			
			if(iContactCallback != null) {
            	iContactCallback.GetContactComplete(contactName, contactNumber);
            }
            Log.d(ContactController.TAG, "got contact name: " + contactName);
            Log.d(ContactController.TAG, "got contactNumber: " + contactNumber);
		} else {
			if (iContactCallback != null) {
        		iContactCallback.GetContactFail();
        	}
		}
		// The contacts cursor is closed on both branches, after the callback has run.
		cursor.close();
	}
	
	public void destroyLoader() {
		// Clears hasInit together with the loader, so the next getContact creates the loader with
		// initLoader again.
		this.getLoaderManager().destroyLoader(loaderId);
		hasInit = false;
		Log.d(TAG, "destroy loader");
	}
	
	// On contact get complete
	@Override
	public void GetContactInfoTaskComplete(String name, String phNumber,
			String email) {
        // The task's email list is only logged, because IContactCallback carries names and numbers
        // only.
        Log.d(ContactController.TAG, "got contact name: " + name);
        Log.d(ContactController.TAG, "got contactNumber: " + phNumber);
        Log.d(ContactController.TAG, "got contactEmail: " + email);
        if(iContactCallback != null) {
        	iContactCallback.GetContactComplete(name, phNumber);
        }
	}
	
	// On get contact fail
	@Override
	public void GetContactInfoTaskFail() {
		if (iContactCallback != null) {
    		iContactCallback.GetContactFail();
    	}
    	Log.d(ContactController.TAG, "GetContactInfoTaskFail");
	}
	
	private boolean checkPermision() {
		boolean result = false;
		// When PermissionController.isMNC() is true, the runtime permission is checked. If it is
		// missing, a rationale toast may be shown, the permission is requested and false is
		// returned. Otherwise true is returned without a check.
		if (PermissionController.isMNC()) {
			int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.READ_CONTACTS);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			    // Permission is not granted
				if(getActivity().shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
					Log.i(TAG, "Displaying READ CONTACT permission rationale to provide additional context.");
		            Toast.makeText(getActivity(), "READ CONTACT permission is needed to READ CONTACTS.", Toast.LENGTH_SHORT).show();
				}
				requestPermissions(PERMISSIONS_CONTACT, REQUEST_CONTACT);
			} else {
				result = true;
			}
		} else {
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only this request code is handled here. The outcome is shown as a toast, and no contact
		// read is started on a grant.
		if (requestCode == REQUEST_CONTACT) {
			Log.i(TAG, "Received response for Read Contact Info permission request.");
            // Check if the only required permission has been granted; an interrupted request
            // delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Read Contact Info permission has now been granted.");
                Toast.makeText(getActivity(), "Read Contact Info Permission has been granted.", Toast.LENGTH_SHORT).show();
            } else {
                Log.i(TAG, "Read Contact Info permission was NOT granted.");
                Toast.makeText(getActivity(), "Read Contact Info Permissions were not granted.", Toast.LENGTH_SHORT).show();

            }
		} else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
