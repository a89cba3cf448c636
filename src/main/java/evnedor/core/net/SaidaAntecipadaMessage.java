/*
 * Carries a notice of an early exit, holding four long ids (r, id, aluno, responsavel), a date and
 * a note. It also holds a third party's details: a flag for a new one, name, cpf, email, phone,
 * relation, authorization type, photo bytes and a permissions int. encodeData puts all fifteen
 * fields into the tag map, and decodeData reads them back with direct casts, so the receiving side
 * needs every primitive tag present. SaidaAntecipadaResponseMessage is the matching reply.
 */
package evnedor.core.net;

import evnedor.core.enums.TerceiroTipoAutorizacao;

import java.util.Date;
import java.util.Map;

/**
 * Mensagem utilizada para notificar a base de uma saída antecipada de um
 * aluno.
 *
 */
@Deprecated
public class SaidaAntecipadaMessage extends Message {

    /**
     * Sent and read under TAG_R, the same tag that SaidaAntecipadaResponseMessage uses for its own
     * r field.
     */
    private long                   r;
    private long                   id;
    private long                   aluno;
    private long                   responsavel;
    private Date                   data;
    private String                 obs;
    private boolean                novoTerceiro;
    private String                 nome;
    private String                 cpf;
    private String                 email;
    private String                 celular;
    private String                 relacao;
    private TerceiroTipoAutorizacao tipo;
    /**
     * The photo bytes travel in the map as the same array object and are left out of toString.
     */
    private byte[]                 foto;
    private int                    permissoes;

    public SaidaAntecipadaMessage() {
        super();
    }

    /**
     * Assigns every argument unchanged, holding the foto array and the Date by reference.
     */
    public SaidaAntecipadaMessage(long r,
                                  long id,
                                  long aluno,
                                  long responsavel,
                                  Date data,
                                  String obs,
                                  boolean novoTerceiro,
                                  String nome,
                                  String cpf,
                                  String email,
                                  String celular,
                                  String relacao,
                                  TerceiroTipoAutorizacao tipo,
                                  byte[] foto,
                                  int    permissoes) {
        this.r = r;
        this.id = id;
        this.aluno = aluno;
        this.responsavel = responsavel;
        this.data = data;
        this.obs = obs;
        this.novoTerceiro = novoTerceiro;
        this.nome = nome;
        this.cpf = cpf;
        this.email = email;
        this.celular = celular;
        this.relacao = relacao;
        this.tipo = tipo;
        this.foto = foto;
        this.permissoes = permissoes;
    }

    @Override
    public MessageType getType() {
        return MessageType.SAIDA_ANTECIPADA;
    }

    public long getR() {
        return r;
    }

    public long getId() {
        return id;
    }

    public long getAluno() {
        return aluno;
    }

    public long getResponsavel() {
        return responsavel;
    }

    public Date getData() {
        return data;
    }

    public String getObs() {
        return obs;
    }

    public boolean isNovoTerceiro() {
        return novoTerceiro;
    }

    public String getNome() {
        return nome;
    }

    public String getCpf() {
        return cpf;
    }

    public String getEmail() {
        return email;
    }

    public String getCelular() {
        return celular;
    }

    public String getRelacao() {
        return relacao;
    }

    public TerceiroTipoAutorizacao getTipo() {
        return tipo;
    }

    public byte[] getFoto() {
        return foto;
    }

    public int getPermissoes() {
        return permissoes;
    }

    /**
     * Primitive fields are autoboxed (long to Long, boolean to Boolean, int to Integer), which is
     * the form that decodeData's casts expect to find.
     */
    @Override
    protected void encodeData(Map<MessageTag, Object> params) {
        params.put(MessageTag.TAG_R, r);
        params.put(MessageTag.TAG_ID, id);
        params.put(MessageTag.TAG_ALUNO, aluno);
        params.put(MessageTag.TAG_RESPONSAVEL, responsavel);
        params.put(MessageTag.TAG_DATA, data);
        params.put(MessageTag.TAG_OBS, obs);
        params.put(MessageTag.TAG_NOVO_TERCEIRO, novoTerceiro);
        params.put(MessageTag.TAG_NOME, nome);
        params.put(MessageTag.TAG_CPF, cpf);
        params.put(MessageTag.TAG_EMAIL, email);
        params.put(MessageTag.TAG_CELULAR, celular);
        params.put(MessageTag.TAG_RELACAO, relacao);
        params.put(MessageTag.TAG_TIPO, tipo);
        params.put(MessageTag.TAG_FOTO, foto);
        params.put(MessageTag.TAG_PERMISSOES, permissoes);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params) {
        // Each primitive field is unboxed from its cast value, so TAG_R, TAG_ID, TAG_ALUNO,
        // TAG_RESPONSAVEL, TAG_NOVO_TERCEIRO and TAG_PERMISSOES must be present with the exact
        // wrapper type. A null value gives NullPointerException. The String, Date and byte[]
        // fields simply become null when absent.
        r = (Long) params.get(MessageTag.TAG_R);
        id = (Long) params.get(MessageTag.TAG_ID);
        aluno = (Long) params.get(MessageTag.TAG_ALUNO);
        responsavel = (Long) params.get(MessageTag.TAG_RESPONSAVEL);
        data = (Date) params.get(MessageTag.TAG_DATA);
        obs = (String) params.get(MessageTag.TAG_OBS);
        novoTerceiro = (Boolean) params.get(MessageTag.TAG_NOVO_TERCEIRO);
        nome = (String) params.get(MessageTag.TAG_NOME);
        cpf = (String) params.get(MessageTag.TAG_CPF);
        email = (String) params.get(MessageTag.TAG_EMAIL);
        celular = (String) params.get(MessageTag.TAG_CELULAR);
        relacao = (String) params.get(MessageTag.TAG_RELACAO);
        // Only a present value is converted. When TAG_TIPO is missing, tipo is not assigned, so on
        // a freshly built instance it stays null.
        Integer tipoValue = (Integer) params.get(MessageTag.TAG_TIPO);
        if (tipoValue != null) {
            tipo = TerceiroTipoAutorizacao.get(tipoValue);
        }
        foto = (byte[]) params.get(MessageTag.TAG_FOTO);
        permissoes = (Integer) params.get(MessageTag.TAG_PERMISSOES);
    }

    /**
     * Lists fourteen of the fields; the photo bytes are omitted.
     */
    @Override
    public String toString() {
        return "SaidaAntecipadaMessage [" +
               " R=" + r +
               " Id=" + id +
               " Aluno=" + aluno +
               " Responsavel=" + responsavel +
               " Data=" + data +
               " Obs=" + obs +
               " NovoTerceiro=" + novoTerceiro +
               " Nome=" + nome +
               " CPF=" + cpf +
               " Email=" + email +
               " Celular=" + celular +
               " Relação=" + relacao +
               " Tipo=" + tipo +
               " Permissoes=" + permissoes +
               " ]";
    }
}
