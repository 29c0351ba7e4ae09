package com.android.emailcommon.provider;

/**
 * @description the constants of out of office
 */
public interface OutOfOfficeColumns {
	/**
	 * When set means, that the settings are current in effect. When “False”, out of office replies are not sent.
	 */
	public static final String STATUS = "status";
	/**
	 * Defines the value of the @account of the out of office setting 
	 */
	public static final String ACCOUNT_ID = "accountId";
	/**
	 * Defines the database row id of the out of office setting
	 */
	public static final String ID = "_id";
	
	/**
	 * Defines the value of the @startTime of the out of office
	 */
	public static final String START_TIME = "startTime";
	
	/**
	 * Defines the value of the @endTime of the out of office
	 */
	public static final String END_TIME = "endTime";
	
	/**
	 * Defines the value of the @internalBodyType of the out of office
	 */
	public static final String APPLIES_TO_INTERNAL_BODY_TYPE = "internalBodyType";
	
	/**
	 * defines the value of the @internalEnable of the out of office
	 */
	public static final String APPLIES_TO_INTERNAL_ENABLE = "internalEnable";
	
	/**
	 * Defines the value of the @internalBody of the out of office
	 */
	public static final String APPLIES_TO_INTERNAL_BODY = "internalBody";
	
	/**
	 * Defines the value of the @externalKnownBodyType of the out of office
	 */
	public static final String APPLIES_TO_EXTERNAL_KNOWN_BODY_TYPE = "externalKnownBodyType";
	
	/**
	 * defines the value of the @externalKnownEnable of the out of office
	 */
	public static final String APPLIES_TO_EXTERNAL_KNOWN_ENABLE = "externalKnownEnable";
	
	/**
	 * Defines the value of the @externalKnownBody of the out of office
	 */
	public static final String APPLIES_TO_EXTERNAL_KNOWN_BODY = "externalKnownBody";
	
	/**
	 * Defines the value of the @externalUnknownBodyType of the out of office
	 */
	public static final String APPLIES_TO_EXTERNAL_UNKNOWN_BODY_TYPE = "externalUnknownBodyType";
	
	/**
	 * Defines the value of the @externalUnknownEnable of the out of office
	 */
	public static final String APPLIES_TO_EXTERNAL_UNKNOWN_ENABLE = "externalUnknownEnable";
	
	/**
	 * Defines the value of the @externalUnknownBody of the out of office
	 */
	public static final String APPLIES_TO_EXTERNAL_UNKNOWN_BODY = "externalUnknownBody";
}
