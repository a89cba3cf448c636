/*
 * Shared constants for the net package. One example is the phone number that
 * CheckPhoneNumberMessage.isTesterOrRobot compares against.
 */
package evnedor.core.net;

public interface Constants {	
	
	public static final String APPLE_TESTER_PHONE_NUMBER = "+12001231234";
	public static final long APPLE_TESTER_USER_ID = 6092L;
	public static final String CHECK_PHONE_TOKEN_HEADER = "EvneDor TOKEN: ";
	public static final String CHECK_PHONE_CODIGO_HEADER = "EvneDor, Codigo de Confirmacao: ";
	
	public static final int TIMEOUT_FOR_COUNTERS = 10;
	
	public static final int ANDROID_VERSION_OFFSET = 10000;
	
	public static final int MAX_IMAGES_PER_ALBUM = 20;
	/**
	 * 400 * 1024 * 1024 = 419430400 is computed in int arithmetic, below Integer.MAX_VALUE, then
	 * widened to long.
	 */
	public static final long MAX_UPLOAD_SIZE = 400 * 1024 * 1024; // 400 Mb
}
