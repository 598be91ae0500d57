/*
 * Holds string constants for same-package classes and subclasses. Each value is built once, during
 * class initialization, by the de.schlichtherle.util string class from a fixed array of longs.
 */
package com.garbelia.license.manager;

import de.schlichtherle.util.ObfuscatedString;

public class LicenceConstants {


	/**
	 * Because each value comes from a static initializer, an exception while building one surfaces
	 * as an ExceptionInInitializerError the first time the class is used.
	 */
	protected static final String USER 							= new ObfuscatedString( new long[] { -6950934198262740461L, -10280221617836935L} ).toString();
	protected static final String SYSTEM 						= new ObfuscatedString( new long[] { -1441033263392531498L, 6113162389128247115L} ).toString();


	/**
	 * This constant is built the same way from a two-element array. No code shown here reads it.
	 */
	protected static final String PREFERENCES_KEY 				= new ObfuscatedString( new long[] { -2999492566024573771L, -1728025856628382701L} ).toString();

	/**
	 * The EXC_ constants take three to five longs each, with the count differing per constant.
	 * Changing a value means supplying a whole new array; the existing longs are not edited in
	 * place.
	 */
	protected static final String EXC_INVALID_SUBJECT           = new ObfuscatedString(new long[] {-9211605111142713620L, 391714365510707393L, -7356761750428556372L, 6379560902598103028L }).toString();
	protected static final String EXC_HOLDER_IS_NULL            = new ObfuscatedString(new long[] {7150026245468079143L, 6314884536402738366L, -1360923923476698800L }).toString();
	protected static final String EXC_ISSUER_IS_NULL            = new ObfuscatedString(new long[] {-3034693013076752554L, -1011266899694033610L, 6775785917404597234L }).toString();
	protected static final String EXC_ISSUED_IS_NULL            = new ObfuscatedString(new long[] {-6084371209004858580L, 3028840747031697166L, -3524637886726219307L }).toString();
	protected static final String EXC_LICENSE_IS_NOT_YET_VALID	= new ObfuscatedString(new long[] {5434633639502011825L, -3406117476263181371L, 6903673940810780388L, -6816911225052310716L }).toString();
	protected static final String EXC_LICENSE_HAS_EXPIRED       = new ObfuscatedString(new long[] {1000558500458715757L, -6998261911041258483L, -5490039629745846648L, 3561172928787106880L }).toString();

	/**
	 * These four constants follow the same pattern as the group above, with four or five longs
	 * each.
	 */
	protected static final String EXC_CONSUMER_TYPE_IS_NULL             = new ObfuscatedString(new long[] {-3274088377466921882L, -1704115158449736962L, -1134622897105293263L, 2875630655915253859L }).toString();
	protected static final String EXC_CONSUMER_TYPE_IS_NOT_USER         = new ObfuscatedString(new long[] {-3559580260061340089L, 8807812719464926891L, 3255622466169980128L, 3208430498260873670L, 8772089725159421213L }).toString();
	protected static final String EXC_CONSUMER_AMOUNT_IS_NOT_ONE        = new ObfuscatedString(new long[] {6854702630454082314L, -1676630527348424687L, 4853969635229547239L, -7087814313396201500L, 7133601245775504376L }).toString();
	protected static final String EXC_CONSUMER_AMOUNT_IS_NOT_POSITIVE   = new ObfuscatedString(new long[] {-5670394608177286583L, -3674104453170648872L, 4159301984262248157L, 7442355638167795990L, 4780252201915657674L }).toString();

}
