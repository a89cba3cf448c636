/*
 * Reply carrying the ResponseMessage result and text plus nine country arrays: ISO codes, ddi
 * strings, flag byte arrays, three byte length arrays, two mask string arrays and names. The full
 * constructor stores them; encodeData writes each one under its own TAG_COUNTRY_* tag after the
 * parent's tags, and decodeData reads them back with direct array casts. The arrays are filled
 * separately, and nothing here checks that their lengths match.
 */
package evnedor.core.net;

import java.util.Arrays;
import java.util.Map;

public class RequestAvailableCountriesResponseMessage extends ResponseMessage
{
    private String[] isoCode;
    private String[] ddi;
    /**
     * Holds one byte array per entry, so the field is an array of arrays; toString does not print
     * its contents.
     */
    private byte[][] flag;
    /**
     * This and the next two length arrays hold bytes, so each value lies between -128 and 127.
     */
    private byte[] minFormattedLength;
    private byte[] maxFormattedLength;
    private byte[] maxLength;
    private String[] mask1;
    private String[] mask2;
    private String[] names;
    
    public RequestAvailableCountriesResponseMessage()
    {
    }

    /**
     * Leaves all nine arrays null.
     */
    public RequestAvailableCountriesResponseMessage(OperationResult result, String message)
    {
        super(result, message);
    }
    
    /**
     * Parameter names are shortened: iso goes to isoCode, minForLen to minFormattedLength,
     * maxForLen to maxFormattedLength and maxLen to maxLength. The references are stored without
     * copying them or checking their lengths.
     */
    public RequestAvailableCountriesResponseMessage(OperationResult result, 
                                                    String message, 
                                                    String[] iso, 
                                                    String[] ddi, 
                                                    byte[][] flag,
                                                    byte[] minForLen, 
                                                    byte[] maxForLen,
                                                    byte[] maxLen,
                                                    String[] mask1,
                                                    String[] mask2,
                                                    String[] names)
    {
        super(result, message);
        this.isoCode = iso;
        this.ddi = ddi;
        this.flag = flag;
        this.minFormattedLength = minForLen;
        this.maxFormattedLength = maxForLen;
        this.maxLength = maxLen;
        this.mask1 = mask1;
        this.mask2 = mask2;
        this.names = names;
    }

    @Override
    public MessageType getType()
    {
        return MessageType.REQUEST_AVAILABLE_COUNTRIES_RESPONSE;
    }

    public String[] getIsoCode()
    {
        return isoCode;
    }

    public String[] getDdi()
    {
        return ddi;
    }
    
    public byte[][] getFlag()
    {
        return flag;
    }

    public byte[] getMinFormattedLength()
    {
        return minFormattedLength;
    }

    public byte[] getMaxFormattedLength()
    {
        return maxFormattedLength;
    }

    public byte[] getMaxLength()
    {
        return maxLength;
    }

    public String[] getMask1()
    {
        return mask1;
    }

    public String[] getMask2()
    {
        return mask2;
    }
    
    public String[] getNames()
    {
        return names;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params)
    {
        // Parent tags go in first; decodeData looks each tag up by key, so the order of the puts
        // does not change what it reads.
        super.encodeData(params);
        params.put(MessageTag.TAG_COUNTRY_ISO_CODE, this.isoCode);
        params.put(MessageTag.TAG_COUNTRY_DDI, this.ddi);
        params.put(MessageTag.TAG_COUNTRY_FLAG, this.flag);
        params.put(MessageTag.TAG_COUNTRY_MIN_FORMATTED_LENGTH, this.minFormattedLength);
        params.put(MessageTag.TAG_COUNTRY_MAX_FORMATTED_LENGTH, this.maxFormattedLength);
        params.put(MessageTag.TAG_COUNTRY_MAX_LENGTH, this.maxLength);
        params.put(MessageTag.TAG_COUNTRY_MASK_1, this.mask1);
        params.put(MessageTag.TAG_COUNTRY_MASK_2, this.mask2);
        params.put(MessageTag.TAG_COUNTRY_NAMES, this.names);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params)
    {
        super.decodeData(params);
        this.isoCode = (String[]) params.get(MessageTag.TAG_COUNTRY_ISO_CODE);
        this.ddi = (String[]) params.get(MessageTag.TAG_COUNTRY_DDI);
        // Requires a byte[][] under TAG_COUNTRY_FLAG; an array of any other element type fails the
        // cast with ClassCastException.
        this.flag = (byte[][]) params.get(MessageTag.TAG_COUNTRY_FLAG);
        this.minFormattedLength = (byte[]) params.get(MessageTag.TAG_COUNTRY_MIN_FORMATTED_LENGTH);
        this.maxFormattedLength = (byte[]) params.get(MessageTag.TAG_COUNTRY_MAX_FORMATTED_LENGTH);
        this.maxLength = (byte[]) params.get(MessageTag.TAG_COUNTRY_MAX_LENGTH);
        this.mask1 = (String[]) params.get(MessageTag.TAG_COUNTRY_MASK_1);
        this.mask2 = (String[]) params.get(MessageTag.TAG_COUNTRY_MASK_2);
        this.names = (String[]) params.get(MessageTag.TAG_COUNTRY_NAMES);
    }

    @Override
    public String toString()
    {
        // Names is printed ahead of the length arrays, out of field order. Flag is concatenated
        // directly, so it shows the array's type and hash code rather than its bytes.
        return "RequestAvailableCountriesResponseMessage [ "
            + "Result=" + getResult()
            + " Message=" + getMessage()
            + " IsoCode=" + Arrays.toString(this.isoCode)
            + " DDI=" + Arrays.toString(this.ddi)
            + " Names=" + Arrays.toString(this.names)
            + " MinFormattedLength=" + Arrays.toString(this.minFormattedLength)
            + " MaxFormattedLength=" + Arrays.toString(this.maxFormattedLength)
            + " MaxLength=" + Arrays.toString(this.maxLength)
            + " Mask1=" + Arrays.toString(this.mask1)
            + " Mask2=" + Arrays.toString(this.mask2)
            + " Flag=" + this.flag
            + " ]";
    }
}
