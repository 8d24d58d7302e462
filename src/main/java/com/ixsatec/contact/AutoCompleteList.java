/*
 * Plain data holder with twelve public string fields, all starting null, which callers read and
 * write directly with no methods or checks.
 */
package com.ixsatec.contact;

public class AutoCompleteList
{
	public String	bcategoryid;

	public String	bcategoryname;

	public String	btitle;

	public String	bwonyn;

	public String	bhdsd;

	public String	bnewhot;

	public String	bseriesyn;

	public String	bconstid;

	public String	bsemantic;

	public String	bcategorybuytype;

	public String	bcategorypullname;

	public String   mSearch_word;
	
}
