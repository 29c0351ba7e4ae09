/*
 * Converts an OutOfOfficeSetting into a Settings request, and reads one back from a Settings
 * response. buildOOFSettings opens the Settings, Oof and Set elements and writes the state and the
 * optional start and end times. It then calls the three message helpers in a fixed order; each one
 * writes and closes one OofMessage on the shared Serializer. OOFFetchParser works top-down: parse
 * hands Oof to ParserOOFSettings, which hands Get to ParserGetInfo, which hands each OofMessage to
 * ParserOOFMessage. All of them fill the one OutOfOfficeSetting created in the constructor.
 */
package com.android.exchange.adapter;

import com.android.emailcommon.provider.OutOfOfficeSetting;
import com.android.emailcommon.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class OutOfOfficeAdapter{
	/**
	 * Builds the Settings request that sets the out-of-office state.
	 * FORMAT :
	 * <Settings xmlns="Settings"> <Oof>
	 * 	<Set>
	 * 		<OofState>0</OofState> 	<StartTime></StartTime>	<EndTime></EndTime>
	 * 		<OofMessage>
	 * 			<AppliesToInternal/> 
	 *	 			<Enabled>0</Enabled> <ReplyMessage></ReplyMessage>	<BodyType></BodyType>
	 * 			</OofMessage>
	 *		   <OofMessage>
	 *		   <AppliesToExternalKnown/> 
	 *					<Enabled>0</Enabled> <ReplyMessage></ReplyMessage>  <BodyType></BodyType>                    			
	 *			</OofMessage>
	 *			  <OofMessage>
	 *				<AppliesToExternalUnknown/> 
	 *				<Enabled>0</Enabled><ReplyMessage></ReplyMessage>  <BodyType></BodyType>
	 *			  </OofMessage>
	 *					  		     			
	 *	    	</Set>
	 *	   </Oof>
	 * </Settings >
	 * Return a Serializer object to help build this XML here.
	 * @param oofSettings the out-of-office settings to send
	 */
	public static Serializer buildOOFSettings(final OutOfOfficeSetting oofSettings)throws IOException
	{
		//2010-12-31T15:24:08.000Z
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.'000Z'");
		// Formatting in GMT keeps the literal Z suffix correct. Seconds are kept, but milliseconds
		// are always written as 000, so a time 750 ms after 09:05:30 GMT is sent with the time
		// part 09:05:30.000Z.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The epoch, time value 0, acts as a floor: a start or end time that is null or not after
		// it is left out of the request.
		Date minDate = new Date(0L);
		
		final Serializer s = new Serializer();
		s.start(Tags.SETTINGS_SETTINGS);
		s.start(Tags.SETTINGS_OOF);
		s.start(Tags.SETTINGS_SET);
	    s.data(Tags.SETTINGS_OOF_STATE,String.valueOf(oofSettings.mStatus));
	    if(oofSettings.mStartTime != null && oofSettings.mStartTime.compareTo(minDate) >0)
	    	s.data(Tags.SETTINGS_START_TIME,sdf.format(oofSettings.mStartTime));
	    if(oofSettings.mEndTime != null && oofSettings.mEndTime.compareTo(minDate) >0)
	    	s.data(Tags.SETTINGS_END_TIME, sdf.format(oofSettings.mEndTime));
	    // Each helper starts and ends its own OofMessage, so the Serializer is back inside Set
	    // after every call. The messages go out as internal, then known external, then unknown
	    // external.
	    buildOOFSettingsInternal(s,oofSettings);
	    buildOOFSettingsExternalKnown(s,oofSettings);
	    buildOOFSettingsExternalUnknown(s,oofSettings);
	    // The three end() calls close Set, Oof and Settings, in the reverse of the order they were
	    // opened; done() then finishes the document.
	    s.end().end().end().done();
		return s;
	}
	/**
	 * Writes the message for internal senders: the AppliesToInternal marker and the enable flag as
	 * 1 or 0. Reply text and body type are written only when they are non-null and non-empty, so
	 * an empty string is left out rather than sent blank.
	 */
	private static void buildOOFSettingsInternal(final Serializer s,final OutOfOfficeSetting oofSettings)throws IOException
	{
		s.start(Tags.SETTINGS_OOF_MESSAGE);
		s.tag(Tags.SETTINGS_APPLIES_TO_INTERNAL);
	    s.data(Tags.SETTINGS_ENABLED, oofSettings.mAppliesToInternalEnable ==true ? "1" : "0");
	    if(oofSettings.mAppliesToInternalBody != null && oofSettings.mAppliesToInternalBody.length()>0)
	    	s.data(Tags.SETTINGS_REPLY_MESSAGE,oofSettings.mAppliesToInternalBody);
	    if(oofSettings.mAppliesToInternalBodyType !=null && oofSettings.mAppliesToInternalBodyType.length()>0)
	    	s.data(Tags.SETTINGS_BODY_TYPE,oofSettings.mAppliesToInternalBodyType);
	    s.end();
	}
	/**
	 * Writes the message for known external senders, using the same rules for optional reply text
	 * and body type as the internal message.
	 */
	private static void buildOOFSettingsExternalKnown(final Serializer s,final OutOfOfficeSetting oofSettings)throws IOException
	{
		s.start(Tags.SETTINGS_OOF_MESSAGE);
		s.tag(Tags.SETTINGS_APPLIES_TO_EXTERNAL_KNOWN);
		/**
		 * Replies to known external senders are enabled whenever replies to unknown
		 * external senders are enabled.
		 */
		if(oofSettings.mAppliesToExternalUnknownEnable)
			s.data(Tags.SETTINGS_ENABLED, "1");
		else{
			// This branch runs only when unknown external replies are off, so the known flag alone
			// decides the value here.
			s.data(Tags.SETTINGS_ENABLED, oofSettings.mAppliesToExternalKnownEnable ==true ? "1" : "0");
		}
	    if(oofSettings.mAppliesToExternalKnownBody != null && oofSettings.mAppliesToExternalKnownBody.length()>0)
	    	s.data(Tags.SETTINGS_REPLY_MESSAGE,oofSettings.mAppliesToExternalKnownBody);
	    if(oofSettings.mAppliesToExternalKnownBodyType != null && oofSettings.mAppliesToExternalKnownBodyType.length() >0)
	    	 s.data(Tags.SETTINGS_BODY_TYPE,oofSettings.mAppliesToExternalKnownBodyType);
	    s.end();
	}
	/**
	 * Enabled is written as 1 exactly when mAppliesToExternalUnknownEnable is true, whichever
	 * branch runs.
	 */
	private static void buildOOFSettingsExternalUnknown(final Serializer s,final OutOfOfficeSetting oofSettings)throws IOException
	{
		s.start(Tags.SETTINGS_OOF_MESSAGE);
	    s.tag(Tags.SETTINGS_APPLIES_TO_EXTERNAL_UNKNOWN);

		if(oofSettings.mAppliesToExternalUnknownEnable)
			s.data(Tags.SETTINGS_ENABLED, "1");
		else{
			s.data(Tags.SETTINGS_ENABLED, oofSettings.mAppliesToExternalUnknownEnable ==true ? "1" : "0");
		}

	    if(oofSettings.mAppliesToExternalUnknownBody != null && oofSettings.mAppliesToExternalUnknownBody.length()>0)
	    	s.data(Tags.SETTINGS_REPLY_MESSAGE,oofSettings.mAppliesToExternalUnknownBody);
	    if(oofSettings.mAppliesToExternalUnknownBodyType !=null && oofSettings.mAppliesToExternalUnknownBodyType.length()>0)
		 s.data(Tags.SETTINGS_BODY_TYPE,oofSettings.mAppliesToExternalUnknownBodyType);
	    s.end();
	}
	
	/**
	 * Call parse() first, then read getStatus, getOOFStatus and getOOFSetting, which return
	 * whatever was collected.
	 */
	public static class OOFFetchParser extends Parser 
	{
		private int mStatus = 0;
		private int mOOFStatus = 0;
		private OutOfOfficeSetting mOOF = null;
		public OOFFetchParser(InputStream in) throws IOException 
		{
			super(in);
			mOOF = new OutOfOfficeSetting();
		}
		public int getStatus()
		{
			return mStatus;
		}
		public int getOOFStatus()
		{
			return mOOFStatus;
		}
		public
		OutOfOfficeSetting getOOFSetting()
		{
			return mOOF;
		}
		@Override
		public boolean parse() throws IOException 
		{
			boolean result = false;
			// A response whose first tag is not Settings is rejected with an IOException.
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
				else if(tag == Tags.SETTINGS_OOF){
					ParserOOFSettings();
				}else{
					 skipTag();
				}
			}
			// Any status other than 1, including 0 when no Status element appeared, makes parse()
			// return false, even though mOOF may still hold parsed values.
			if(mStatus == 1)
				result = true;
			return result;
		}
		private void ParserOOFSettings()throws IOException
		{
		 // A Status inside Oof overwrites the one read at the top level, so the status that comes
		 // later in the stream decides the result of parse().
		 while (nextTag(Tags.SETTINGS_OOF) != END) 
		 {
			 if(tag == Tags.SETTINGS_GET){
				 ParserGetInfo();
			 }else if(tag == Tags.SETTINGS_STATUS){
				 mStatus = getValueInt();
			 }
		  else 
		  {
			  skipTag();
		  }
		}
		}
		private void ParserGetInfo()throws IOException
		{
			//<OofState>0</OofState> 	<StartTime></StartTime>	<EndTime></EndTime>
			/*<OofMessage>
 					<AppliesToInternal/> 
 				    <Enabled>0</Enabled>
 					<ReplyMessage></ReplyMessage>
 					<BodyType></BodyType>
				</OofMessage>*/
		while (nextTag(Tags.SETTINGS_GET) != END) 
		{
			switch(tag)
			{
			case Tags.SETTINGS_OOF_STATE:
				mOOFStatus = getValueInt();
				mOOF.mStatus = mOOFStatus;
				break;
			case Tags.SETTINGS_START_TIME:
				mOOF.mStartTime = Utility.parseEmailDateTimeToDate(getValue());
				break;
			case Tags.SETTINGS_END_TIME:
				mOOF.mEndTime = Utility.parseEmailDateTimeToDate(getValue());
				break;
			case Tags.SETTINGS_OOF_MESSAGE:
				ParserOOFMessage();
				break;
			default:
				skipTag();
				break;
			}
		}
		
		}
		private void ParserOOFMessage()throws IOException
		{
			// Local to each OofMessage and reset for each one. The values 1, 2 and 3 record which
			// AppliesTo marker was seen, and the Enabled, ReplyMessage and BodyType values that
			// follow are stored in the matching group of mOOF.
			int mType  = 0;
			while (nextTag(Tags.SETTINGS_OOF_MESSAGE) != END){
				if(tag == Tags.SETTINGS_APPLIES_TO_INTERNAL){
					mType =1;
					skipTag();
				}else if(tag == Tags.SETTINGS_APPLIES_TO_EXTERNAL_KNOWN){
					mType =2;
					skipTag();
				}
				else if(tag == Tags.SETTINGS_APPLIES_TO_EXTERNAL_UNKNOWN){
					mType =3;
					skipTag();
				}
				else if(tag== Tags.SETTINGS_ENABLED){
					if(mType ==1){
						// Only the value 1 means enabled; 0 or any other number gives false.
						mOOF.mAppliesToInternalEnable = getValueInt() ==1 ?true:false;
					}
					if(mType == 2){
						mOOF.mAppliesToExternalKnownEnable = getValueInt() ==1 ? true :false;
					}
					if(mType == 3){
						mOOF.mAppliesToExternalUnknownEnable = getValueInt() ==1 ? true :false;
					}
				}
				else if(tag == Tags.SETTINGS_REPLY_MESSAGE)
				{
					if(mType == 1){
						mOOF.mAppliesToInternalBody = getValue();
					}
					if(mType == 2){
						mOOF.mAppliesToExternalKnownBody = getValue();
					}
					if(mType == 3){
						mOOF.mAppliesToExternalUnknownBody = getValue();
					}
				}
				else if(tag == Tags.SETTINGS_BODY_TYPE){
					if(mType==1)
					mOOF.mAppliesToInternalBodyType = getValue();
					if(mType ==2){
						mOOF.mAppliesToExternalKnownBodyType= getValue();
					}
					if(mType ==3){
						mOOF.mAppliesToExternalUnknownBodyType = getValue();
					}
				}
				else{
					skipTag();
				}
			}
		}
	}
}
