/*
 * Serializable record of one contact entry: number and type lists matched by index, the contact
 * id, the name and its Hangul-only form.
 */
package com.ixsatec.contact;

import java.io.Serializable;
import java.util.ArrayList;

public class NameRecogInfo implements Serializable
{
	public ArrayList<String>	m_PhoneNumber;

	public ArrayList<Integer>	m_PhoneType;
	
	public int					m_ID;

	public String				m_Name;
	
	public String               m_RecogName;
}
