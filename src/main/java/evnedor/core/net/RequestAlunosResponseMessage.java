/*
 * Reply to a REQUEST_ALUNOS request, carrying the ResponseMessage result and text plus four
 * arrays: long ids, String nomes, String carteirinhas and long fotos. Encoding and decoding first
 * delegate to ResponseMessage, then write or read one array per tag.
 */
package evnedor.core.net;

import java.util.Arrays;
import java.util.Map;

public class RequestAlunosResponseMessage extends ResponseMessage
{
    private long[] ids;
    private String[] nomes;
    private String[] carteirinhas;
    private long[] fotos;

    public RequestAlunosResponseMessage()
    {
    }

    /**
     * Leaves all four arrays null; decoding such a reply also gives null arrays, since casting a
     * null taken from the map yields null.
     */
    public RequestAlunosResponseMessage(OperationResult result, String message)
    {
        super(result, message);
    }

    /**
     * Stores the array references as given, without copying them or checking that their lengths
     * match. The getters return those same arrays, so changes made by the caller show through.
     */
    public RequestAlunosResponseMessage(OperationResult result, 
                                        String message, 
                                        long[] ids, 
                                        String[] nomes, 
                                        String[] carteirinhas, 
                                        long[] fotos)
    {
        super(result, message);
        this.ids = ids;
        this.nomes = nomes;
        this.carteirinhas = carteirinhas;
        this.fotos = fotos;
    }

    @Override
    public MessageType getType()
    {
        return MessageType.REQUEST_ALUNOS_RESPONSE;
    }

    public long[] getIds()
    {
        return ids;
    }

    public String[] getNomes()
    {
        return nomes;
    }

    public String[] getCarteirinhas()
    {
        return carteirinhas;
    }

    public long[] getFotos()
    {
        return fotos;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params)
    {
        super.encodeData(params);
        params.put(MessageTag.TAG_ALUNOS_IDS, ids);
        params.put(MessageTag.TAG_ALUNOS_NOMES, nomes);
        params.put(MessageTag.TAG_ALUNOS_CARTEIRINHAS, carteirinhas);
        params.put(MessageTag.TAG_ALUNOS_FOTOS, fotos);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params)
    {
        super.decodeData(params);
        // Casts to the primitive long[]; the map must hold exactly that array type, not Long[], or
        // the cast throws ClassCastException.
        ids = (long[]) params.get(MessageTag.TAG_ALUNOS_IDS);
        nomes = (String[]) params.get(MessageTag.TAG_ALUNOS_NOMES);
        carteirinhas = (String[]) params.get(MessageTag.TAG_ALUNOS_CARTEIRINHAS);
        fotos = (long[]) params.get(MessageTag.TAG_ALUNOS_FOTOS);
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints each element, or the text null for a null array.
        return "RequestAlunosResponseMessage [ " 
            + "Result=" + getResult() 
            + " Message=" + getMessage()
            + " IDs=" + Arrays.toString(ids)
            + " Nomes=" + Arrays.toString(nomes)
            + " Carteirinhas=" + Arrays.toString(carteirinhas)
            + " Fotos=" + Arrays.toString(fotos)
            + " ]";
    }
}
