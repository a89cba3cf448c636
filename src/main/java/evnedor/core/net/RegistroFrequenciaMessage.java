/*
 * Deprecated message carrying one record made of an id, an aluno identifier, a Date and a
 * ClipEntradaSaida value. encodeData stores the four fields under the TAG_REGISTRO_* tags, and
 * decodeData reads them back into an instance made with the no-argument constructor, whose fields
 * start at their defaults.
 */
package evnedor.core.net;

import evnedor.core.enums.ClipEntradaSaida;

import java.util.Date;
import java.util.Map;

@Deprecated
public class RegistroFrequenciaMessage extends Message
{
    private long id;
    private long aluno;
    private Date data;
    private ClipEntradaSaida entradaSaida;

    public RegistroFrequenciaMessage()
    {
    }
    
    /**
     * Keeps the Date reference as given, without copying it.
     */
    public RegistroFrequenciaMessage(long id, long aluno, Date data, ClipEntradaSaida entradaSaida)
    {
        this.id = id;
        this.aluno = aluno;
        this.data = data;
        this.entradaSaida = entradaSaida;
    }
    
    @Override
    public MessageType getType()
    {
        return MessageType.REGISTRO_FREQUENCIA_MESSAGE;
    }
    
    public long getId()
    {
        return this.id;
    }

    public long getAluno()
    {
        return this.aluno;
    }

    public Date getData()
    {
        return this.data;
    }
    
    public ClipEntradaSaida getEntradaSaida()
    {
        return this.entradaSaida;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params)
    {
        params.put(MessageTag.TAG_REGISTRO_ID,            this.id);
        params.put(MessageTag.TAG_REGISTRO_ALUNO,         this.aluno);
        params.put(MessageTag.TAG_REGISTRO_DATA,          this.data);
        params.put(MessageTag.TAG_REGISTRO_ENTRADA_SAIDA, this.entradaSaida);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params)
    {
        // id and aluno are unboxed from Long, so a map missing either tag throws
        // NullPointerException.
        this.id = (Long) params.get(MessageTag.TAG_REGISTRO_ID);
        this.aluno = (Long) params.get(MessageTag.TAG_REGISTRO_ALUNO);
        this.data = (Date) params.get(MessageTag.TAG_REGISTRO_DATA);
        // Expects an Integer under TAG_REGISTRO_ENTRADA_SAIDA for ClipEntradaSaida.get; any other
        // stored type fails the cast.
        this.entradaSaida = ClipEntradaSaida.get((Integer) params.get(MessageTag.TAG_REGISTRO_ENTRADA_SAIDA));
    }

    @Override
    public String toString()
    {
        // Labels the output RegistroAlunoMessage rather than the class name.
        return "RegistroAlunoMessage " 
            + "[ " 
            + "Id="            + this.id
            + " Aluno="        + this.aluno
            + " Data="         + this.data
            + " EntradaSaida=" + this.entradaSaida 
            + " ]";
    }
}
