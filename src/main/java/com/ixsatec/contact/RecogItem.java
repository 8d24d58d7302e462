/*
 * Base class with a max-check flag and two static scans over a name's bytes, taken as UTF-8, for
 * Hangul syllables U+AC00 to U+D7A3. HangulCheck says whether a name consists only of such
 * syllables, with spaces allowed on request. GetHangul returns just those syllables' bytes. Both
 * step three bytes per syllable, which is how long each syllable is in UTF-8.
 */
package com.ixsatec.contact;

public class RecogItem
{
	public static final int	RECOG_MAX	= 1000;

	/**
	 * After construction, changed only through SetRecogMaxCheck. ContactAccess.GetContactMaxCheck
	 * reads it.
	 */
	private boolean			max_check	= false;

	public RecogItem()
	{
		max_check = false;
	}

	boolean GetRecogMaxCheck()
	{
		return max_check;
	}

	void SetRecogMaxCheck(boolean is_max)
	{
		max_check = is_max;
	}

	// UTF-8 lead bytes 0xEA..0xED cover the Hangul syllable block
	public static boolean HangulCheck(String name,boolean is_space)
	{
		// True only if every byte belongs to a Hangul syllable or, when is_space is true, is an
		// ASCII space. An empty name gives true. Example: a name with two syllables and a space
		// between them gives true with is_space true and false without.
		int name_byte_len = name.getBytes().length;
		byte[] name_byte = name.getBytes();
		byte start_byte = (byte) 0xEA;
		byte end_byte = (byte) 0xED;
		int hangul_count = 0;

		int loop = 0;

		while (loop < name_byte_len)
		{
			// Bytes compare as signed, but within 0x80..0xFF signed order matches unsigned order,
			// so these range tests hold.
			if (name_byte[loop] >= start_byte && name_byte[loop] <= end_byte)
			{
				// U+AC00 is EA B0 80, so after EA the second byte must be at least B0. Lead bytes
				// EB and EC only start syllables and are taken whole.
				if (name_byte[loop] == start_byte)
				{
					if (name_byte[loop + 1] > (byte) 0xB0)
					{
						loop++;
						loop++;
						loop++;
						hangul_count++;
					}
					else if (name_byte[loop + 1] == (byte) 0xB0)
					{
						// (byte) 0x80 is the smallest byte value, so this test always passes.
						if (name_byte[loop + 2] >= (byte) 0x80)
						{
							loop++;
							loop++;
							loop++;
							hangul_count++;
						}
						else
						{
							return false;
						}	
					}
					else
					{
						return false;
					}
				}
				else if (name_byte[loop] == end_byte)
				{
					// The block ends at U+D7A3, which is ED 9E A3. So after ED the second byte
					// must be below 9E, or equal to 9E with a third byte no higher than A3.
					if (name_byte[loop + 1] < (byte) 0x9E)
					{
						loop++;
						loop++;
						loop++;
						hangul_count++;
					}
					else if (name_byte[loop + 1] == (byte) 0x9E)
					{
						if (name_byte[loop + 2] <= (byte) 0xA3)
						{
							loop++;
							loop++;
							loop++;
							hangul_count++;
						}
						else
						{
							return false;
						}
					}
					else
					{
						return false;
					}
				}
				else
				{
					loop++;
					loop++;
					loop++;
					hangul_count++;
				}
			}
			else
			{
				if(is_space == false)
					return false;
				else
				{
					// Only an ASCII space is let through, one byte at a time.
					if(name_byte[loop] == 0x20)
					{
						loop++;
					}
					else
					{
						return false;
					}
				}
				
			}
		}

		return true;
	}
	
	public static byte[] GetHangul(String name)
	{
		// Packs syllable bytes to the front of the same array, with hangul_count as a write index
		// that never passes the read index loop. String.getBytes returns a fresh array, so the
		// string is untouched. Other bytes are skipped one at a time, and an out-of-range EA or ED
		// character is skipped whole.
		int name_byte_len = name.getBytes().length;
		byte[] name_byte = name.getBytes();
		byte start_byte = (byte) 0xEA;
		byte end_byte = (byte) 0xED;
		int hangul_count = 0;
		
		int loop = 0;

		while (loop < name_byte_len)
		{
			if (name_byte[loop] >= start_byte && name_byte[loop] <= end_byte)
			{
				if (name_byte[loop] == start_byte)
				{
					if (name_byte[loop + 1] > (byte) 0xB0)
					{
						name_byte[hangul_count++] = name_byte[loop++];
						name_byte[hangul_count++] = name_byte[loop++];
						name_byte[hangul_count++] = name_byte[loop++];
					}
					else if (name_byte[loop + 1] == (byte) 0xB0)
					{
						if (name_byte[loop + 2] >= (byte) 0x80)
						{
							name_byte[hangul_count++] = name_byte[loop++];
							name_byte[hangul_count++] = name_byte[loop++];
							name_byte[hangul_count++] = name_byte[loop++];
						}
						else
						{
							loop++;
							loop++;
							loop++;
						}	
					}
					else
					{
						loop++;
						loop++;
						loop++;
					}
				}
				else if (name_byte[loop] == end_byte)
				{
					if (name_byte[loop + 1] < (byte) 0x9E)
					{
						name_byte[hangul_count++] = name_byte[loop++];
						name_byte[hangul_count++] = name_byte[loop++];
						name_byte[hangul_count++] = name_byte[loop++];
					}
					else if (name_byte[loop + 1] == (byte) 0x9E)
					{
						if (name_byte[loop + 2] <= (byte) 0xA3)
						{
							name_byte[hangul_count++] = name_byte[loop++];
							name_byte[hangul_count++] = name_byte[loop++];
							name_byte[hangul_count++] = name_byte[loop++];
						}
						else
						{
							loop++;
							loop++;
							loop++;
						}
					}
					else
					{
						loop++;
						loop++;
						loop++;
					}
				}
				else
				{
					name_byte[hangul_count++] = name_byte[loop++];
					name_byte[hangul_count++] = name_byte[loop++];
					name_byte[hangul_count++] = name_byte[loop++];
				}
			}
			else
			{
				loop++;
			}
		}
		
		// Every kept syllable is three bytes, so name_count is the number of syllables. Example:
		// "Kim 김철수" keeps 9 bytes, giving 3, while a name with no syllables gives null rather than
		// an empty array.
		int name_count = hangul_count / 3;
		
		if(name_count == 0)
		{
			return null;
		}
		
		// Cut to the kept length so that a String built from it holds only the syllables.
		byte[] ret_name_byte = new byte[hangul_count];
		
		System.arraycopy(name_byte, 0, ret_name_byte, 0, hangul_count);
		
		return ret_name_byte;
	}
}
