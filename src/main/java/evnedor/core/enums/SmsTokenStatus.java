/*
 * States of an SMS phone-confirmation token, resolved from a stored integer by ordinal.
 */
package evnedor.core.enums;

public enum SmsTokenStatus
{
    WAITING_SMS,
    PHONE_CONFIRMED,
    PHONE_ERROR;

    /**
     * Values outside 0 to 2 give null.
     */
    public static SmsTokenStatus get(int value)
    {
        for(SmsTokenStatus status : values())
        {
            if(value == status.ordinal())
            {
                return status;
            }
        }

        return null;
    }
}
