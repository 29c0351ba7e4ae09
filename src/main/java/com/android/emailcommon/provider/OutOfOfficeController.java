package com.android.emailcommon.provider;

import android.content.Context;
import android.os.RemoteException;

import com.android.emailcommon.service.EmailServiceProxy;
import com.android.emailcommon.service.IEmailService;
import com.android.emailcommon.service.IEmailServiceCallback;

/**
 * @description controller
 */
public class OutOfOfficeController {
	
	/**
	 * Offset added to a real account id to mark a temporary row; real account ids must stay below
	 * it or clearing temporary rows removes them too.
	 */
	public static long UPDATE_ACCOUNT_ID_BASE = 100000;
	
	/**
	 * get the setting of out of office by provided id from database
	 * 
	 * @param context the context
	 * @param oofID the id of out of office in database
	 * @return the got out of office setting
	 */
	static public OutOfOfficeSetting getOutOfOfficeSetting(Context context, long oofID)
	{
		return OutOfOfficeAccess.getOutOfOfficeSetting(context, oofID);
	}
	
	/**
	 * get the setting of out of office by provided accountId from database
	 * 
	 * @param context the context
	 * @param accountId the accountId of out of office in database
	 * @return the got out of office setting
	 */
	static public OutOfOfficeSetting getOutOfOfficeSettingByAccountId(Context context, long accountId)
	{
		return OutOfOfficeAccess.getOutOfOfficeSettingByAccountId(context, accountId);
	}

	/**
	 * save a out of office setting into database
	 * 
	 * @param context the context
	 * @param oof out of office setting need to be saved
	 * @return the out of office setting with new id
	 */
	static public OutOfOfficeSetting saveOutOfOffice(Context context, OutOfOfficeSetting oof)
	{
		if(!oof.isSaved())
		{
			return OutOfOfficeAccess.saveOutOfOffice(context, oof);
		}
		else
		{
			return OutOfOfficeAccess.updateOutOfOffice(context, oof);
		}
	}
	
	/**
	 * update a out of office setting into database by id
	 * 
	 * @param context the context
	 * @param oof out of office setting need to be updated
	 * @return the out of office setting updated
	 */
	static public OutOfOfficeSetting updateOutOfOffice(Context context, OutOfOfficeSetting oof)
	{
		if(!oof.isSaved())
		{
			return OutOfOfficeAccess.saveOutOfOffice(context, oof);
		}
		else
		{
			return OutOfOfficeAccess.updateOutOfOffice(context, oof);
		}
	}
	
	/**
	 * delete a out of office setting from database by id
	 * 
	 * @param context the context
	 * @param oofID the id need to be deleted
	 */
	static public void deleteOutOfOffice(Context context, long oofID)
	{
		OutOfOfficeAccess.deleteOutOfOffice(context, oofID);
	}
	
	/**
	 * Removes all temporary rows made by setOutOfOfficeSettingToServer.
	 */
	static public void clearTempOutOfOffice(Context context)
	{
		OutOfOfficeAccess.clearTempOutOfOffice(context, UPDATE_ACCOUNT_ID_BASE);
	}
	/**
	 * access service to get out of office setting
	 * 
	 * @param context the context that called
	 * @param accountId the account id of ooo
	 * @param comResult the result callback implement
	 * @throws RemoteException the exception for remote call
	 */
	static public void getOutOfOfficeSettingFromServer(Context context, long accountId, IEmailServiceCallback comResult) throws RemoteException
	{
		IEmailService service = getExchangeService(context, comResult);
		service.getOutOfOfficeSettings(accountId);
	}
	
	/**
	 * access service to set out of office setting
	 * 
	 * @param context the context that called
	 * @param oof the out of office setting to send
	 * @param comResult the result callback implement
	 * @throws RemoteException the exception for remote call
	 */
	static public void setOutOfOfficeSettingToServer(Context context, OutOfOfficeSetting oof, IEmailServiceCallback comResult) throws RemoteException
	{
		long id = oof.mId;
		long accountId = oof.mAccountId;
		//put data into database in a temporary position for access to the exchange server
		IEmailService service = getExchangeService(context, comResult);
		
		clearTempOutOfOffice(context);
		// Forces an insert, so the caller's own row is never overwritten.
		oof.mId = -1;
		oof.mAccountId = UPDATE_ACCOUNT_ID_BASE + oof.mAccountId;
		try {
			OutOfOfficeSetting saveOOF = OutOfOfficeController.saveOutOfOffice(context, oof);
			
			service.setOutOfOfficeSettings(oof.mAccountId, saveOOF.mId);
		} finally {
			// The caller's object gets its own id and account back, even when the call fails.
			oof.mId = id;
			oof.mAccountId = accountId;
		}
	}
	
    /**
     * Each call creates a new proxy bound to the exchange service intent with the given callback.
     */
    public static IEmailService getExchangeService(Context context, IEmailServiceCallback callback) {
        return new EmailServiceProxy(context, "com.android.email.EXCHANGE_INTENT", callback);
    }

}
