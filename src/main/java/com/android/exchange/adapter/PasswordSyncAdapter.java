/*
 * Builds a Settings request that carries a device password, and reads the status from the reply.
 * buildPasswordSettins nests the password under Settings, element 1172 and Set. PasswordParser
 * reads only top-level Status values and skips every other element.
 */
package com.android.exchange.adapter;

import java.io.IOException;
import java.io.InputStream;

public class PasswordSyncAdapter {
	
	/* Builds a Settings request that sets the device password:
	   Settings > 1172 > Set > 1173 (password)
		*/
	public static Serializer buildPasswordSettins(final String password)throws IOException
	{
		final Serializer s = new Serializer();
		s.start(Tags.SETTINGS_SETTINGS);
		s.start(1172);
		s.start(Tags.SETTINGS_SET);
	    s.data(1173,password);
		s.end().end().end().done();
		return s;
	}
	public static class PasswordParser extends Parser 
	{
		private int mStatus = 0;
		public PasswordParser(InputStream in) throws IOException 
		{
			super(in);
		}
		public int getStatus()
		{
			return mStatus;
		}
		@Override
		public boolean parse() throws IOException 
		{
			boolean result = false;
			if (nextTag(START_DOCUMENT) != Tags.SETTINGS_SETTINGS) 
			{
				throw new IOException();
			}
			while (nextTag(START_DOCUMENT) != END) 
			{
				if(tag == Tags.SETTINGS_STATUS)
				{
					mStatus = getValueInt();
				}
				else{
					 skipTag();
				}
			}
			// Only status 1 counts as success; if there is no Status element, mStatus stays 0 and
			// parse() returns false.
			if(mStatus == 1)
				result = true;
			return result;
			
		}
	}
}
