/*
 * Loads the device's phone rows from the contacts provider into a list of NameRecogInfo. Each
 * entry covers one run of rows sharing a display name and holds their numbers and types, plus a
 * Hangul-only form of the name from GetHangul. GetContactInfoNew builds the list under the object
 * lock, and GetNameRecogInfo, GetPhoneInfo and GetPhoneInfoCount read it afterwards. The volatile
 * mBreak flag, set by setStop or Destroy, cuts a load short and throws away what it gathered.
 * Destroy then empties the list under the same lock.
 */
package com.ixsatec.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import java.util.ArrayList;

public class ContactAccess extends RecogItem
{
	/**
	 * Only set during a load, then closed and reset to null at the end of GetContactInfoNew.
	 */
	private Cursor mContactcursor = null;

	/**
	 * Null until a load finds at least one row. A stopped or empty load sets it back to null, and
	 * so does Destroy.
	 */
	private ArrayList<NameRecogInfo> mContactList = null;

	private Context mContext = null;

	/**
	 * Volatile so that a stop from another thread reaches the row loop without taking the lock,
	 * which that loop already holds.
	 */
	private volatile boolean mBreak = false;

	public ContactAccess(Context mContext)
	{
		this.mContext = mContext;
		mBreak = false;
	}

	/**
	 * Returns 1 when at least one entry was loaded and 0 otherwise, including a stop, a null
	 * context or a null cursor. A null cursor returns before the list is replaced, so an earlier
	 * list stays. Example: rows (Kim,A), (Kim,B), (Lee,C) give two entries, Kim with A and B, and
	 * Lee with C.
	 */
	public synchronized int GetContactInfoNew()
	{
		System.out.println("GETCONTACTINFONEW");
		int id_count = 0;
		String name = null;
		String pre_name = null; // so a first row with an empty name makes its own entry
		String phonenumber = null;
		int contact_id;
		int phone_type;
		byte[] get_name=null;
		if (mBreak == true)
			return 0;
		if (mContext == null)
			return 0;
		// Selection and arguments are null, so every phone row is read, and only these four
		// columns are fetched.
		mContactcursor = mContext.getContentResolver().query(Phone.CONTENT_URI,
				new String[]
				{ Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE,
						Phone.CONTACT_ID }, null, null, Phone.DISPLAY_NAME);

		if (mContactcursor == null)
		{
			return 0;
		}

		// Each load starts a new list. The previous one is dropped, not cleared.
		mContactList = new ArrayList<NameRecogInfo>();

		if (mContactList == null)
		{
			return 0;
		}

		if (mContactcursor.getColumnCount() > 0)
		{
			int columnIndex_name = mContactcursor.getColumnIndex(Phone.DISPLAY_NAME);
			int columnIndex_number = mContactcursor.getColumnIndex(Phone.NUMBER);
			int columnIndex_phonetype = mContactcursor.getColumnIndex(Phone.TYPE);
			int columnIndex_contactid = mContactcursor.getColumnIndex(Phone.CONTACT_ID);
			
			// The flag is checked before each row, so setStop(true) or Destroy ends the scan after
			// the current row.
			while (mBreak != true && mContactcursor.moveToNext())
			{
				name = mContactcursor.getString(columnIndex_name);
				phone_type = mContactcursor.getInt(columnIndex_phonetype);
				phonenumber = mContactcursor.getString(columnIndex_number);
				contact_id = mContactcursor.getInt(columnIndex_contactid);
				
				Log.d("GetContactInfoNew", " name  " + name + " contactid " + contact_id + "phone " + phonenumber);
				// consecutive rows with the same name are merged into the previous entry; rows
				// without a name are never merged
				if (name != null && name.equals(pre_name))
				{
					// Rows with the same name arrive next to each other, since the query sorts by
					// name. id_count - 1 is always the last entry added.
					mContactList.get(id_count - 1).m_PhoneNumber.add(phonenumber);
					mContactList.get(id_count - 1).m_PhoneType.add(phone_type);
				}
				else
				{
					// GetHangul calls name.getBytes, so a null name skips it. For any other name
					// it returns only the Hangul syllable bytes, or null when there are none.
					get_name = name != null ? GetHangul(name) : null;

					NameRecogInfo phoneinfo = new NameRecogInfo();
					phoneinfo.m_PhoneNumber = new ArrayList<String>();
					phoneinfo.m_PhoneType = new ArrayList<Integer>();

					phoneinfo.m_ID = contact_id;
					phoneinfo.m_Name = name;
					// The bytes are decoded with the default charset, the same one GetHangul
					// encoded them with.
					if(get_name != null)
						phoneinfo.m_RecogName = new String(get_name);
					else
						phoneinfo.m_RecogName = null;
					
					phoneinfo.m_PhoneNumber.add(phonenumber);
					phoneinfo.m_PhoneType.add(phone_type);

					id_count++;
					mContactList.add(phoneinfo);

					pre_name = name;
				}
			}
		}
		// A stopped load keeps nothing, not even the rows read before the stop.
		if (mBreak == true && mContactList != null)
		{
			mContactList.clear();
			mContactList = null;
		}

		mContactcursor.close();
		mContactcursor = null;

		// An empty result also leaves the list null, so readers get null and never an empty list.
		if (mContactList != null && mContactList.size() > 0)
			return 1;
		else
		{
			mContactList = null;
			return 0;
		}

	}

	public ArrayList<NameRecogInfo> GetNameRecogInfo()
	{
		// The size test always passes, so this returns the live list itself whenever one exists.
		if (mContactList != null && mContactList.size() >= 0)
		{
			System.out.println("GetNameRecogInfo");
			return mContactList;
		}

		return null;
	}

	public boolean GetContactMaxCheck()
	{
		return GetRecogMaxCheck();
	}

	/**
	 * id is a list index, not m_ID. An index outside 0..size-1 makes ArrayList.get throw
	 * IndexOutOfBoundsException.
	 */
	public NameRecogInfo GetPhoneInfo(int id)
	{
		if (mContactList != null)
		{
			return mContactList.get(id);
		}

		return null;
	}

	public int GetPhoneInfoCount()
	{
		if (mContactList != null)
		{
			return mContactList.size();
		}
		else
			return 0;
	}

	/**
	 * Passing false lets later loads run. Destroy leaves the flag true, so loads after it return 0
	 * until this is called with false.
	 */
	public void setStop(boolean is_stop)
	{
		mBreak = is_stop;
	}

	/**
	 * Waits a fixed 100 ms before taking the lock. It then empties each entry's two lists and the
	 * outer list from the end, leaving mContactList null.
	 */
	public void Destroy()
	{
		// The flag is set first so a running load stops early; the list is taken apart only once
		// no load runs.
		mBreak = true;

		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		synchronized (this)
		{
			if (mContactList != null)
			{
				int main_list_count = mContactList.size();
				for (int main_loop = main_list_count - 1; main_loop >= 0; main_loop--)
				{
					NameRecogInfo phoneinfo = mContactList.get(main_loop);

					int inter_list_count = 0;
					if (phoneinfo.m_PhoneNumber == null)
						inter_list_count = 0;
					else
						inter_list_count = phoneinfo.m_PhoneNumber.size();

					// Both lists are cut at the same index, so they must be the same length, as
					// GetContactInfoNew builds them.
					for (int inter_loop = inter_list_count - 1; inter_loop >= 0; inter_loop--)
					{
						phoneinfo.m_PhoneNumber.remove(inter_loop);
						phoneinfo.m_PhoneType.remove(inter_loop);
					}
					phoneinfo.m_PhoneNumber = null;
					phoneinfo.m_PhoneType = null;

					mContactList.remove(main_loop);
				}
			}

			mContactList = null;
		}
	}

	/**
	 * Builds a tel: URI from the number and starts an ACTION_CALL intent through the stored
	 * context. Android requires the CALL_PHONE permission for this action.
	 */
	public void Call(String strPhonenumber)
	{
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + strPhonenumber));
		mContext.startActivity(callIntent);
	}
}
