/*
 * Reports that a recipient answered a question. It carries the command and send ids, the recipient
 * user, the answer text, an origin label with its id, and a group id. encodeData writes all seven
 * fields into the tag map, and decodeData reads them back with casts, so sender and receiver must
 * agree on tags and wrapper types. The getters only expose the stored values.
 */
package evnedor.core.net;

import java.util.Map;

/**
 * Mensagem enviada para informar que o destinatário respondeu uma pergunta.
 */
public class SenderAnswerChangeMessage extends Message {

    private long comandoId;
    private long envioId;
    private long usuarioDestino;
    private String resposta;
    private String origem;
    private long idOrigem;
    private long grupo;

    public SenderAnswerChangeMessage() {
    }

    /**
     * The argument order differs from the put order in encodeData, where origem and idOrigem come
     * before resposta. The map is keyed by tag, so only the tags matter, not the order of the put
     * calls.
     */
    public SenderAnswerChangeMessage(long comandoId,
                                     long envioId,
                                     long usuarioDestino,
                                     String resposta,
                                     String origem,
                                     long idOrigem,
                                     long grupo) {
        this.comandoId = comandoId;
        this.envioId = envioId;
        this.usuarioDestino = usuarioDestino;
        this.resposta = resposta;
        this.origem = origem;
        this.idOrigem = idOrigem;
        this.grupo = grupo;
    }

    @Override
    public MessageType getType() {
        return MessageType.SENDER_ANSWER_CHANGE;
    }

    public long getComandoId() {
        return comandoId;
    }

    public long getEnvioId() {
        return envioId;
    }

    public long getUsuarioDestino() {
        return usuarioDestino;
    }

    public String getOrigem() {
        return origem;
    }

    public long getIdOrigem() {
        return idOrigem;
    }

    public String getResposta() {
        return resposta;
    }    
    
    public long getGrupo() {
        return grupo;
    }

    @Override
    protected void encodeData(Map<MessageTag, Object> params) {
        params.put(MessageTag.TAG_COMANDO_ID, comandoId);
        params.put(MessageTag.TAG_ENVIO_ID, envioId);
        params.put(MessageTag.TAG_USUARIO_DESTINO, usuarioDestino);
        params.put(MessageTag.TAG_ORIGEM, origem);
        params.put(MessageTag.TAG_ID_ORIGEM, idOrigem);
        params.put(MessageTag.TAG_RESPOSTA, resposta);
        params.put(MessageTag.TAG_GRUPO, grupo);
    }

    @Override
    protected void decodeData(Map<MessageTag, Object> params) {
        // Five long fields are unboxed from Long casts, so their tags must be present with Long
        // values; resposta and origem stay null when absent.
        comandoId = (Long) params.get(MessageTag.TAG_COMANDO_ID);
        envioId = (Long) params.get(MessageTag.TAG_ENVIO_ID);
        usuarioDestino = (Long) params.get(MessageTag.TAG_USUARIO_DESTINO);
        origem = (String) params.get(MessageTag.TAG_ORIGEM);
        idOrigem = (Long) params.get(MessageTag.TAG_ID_ORIGEM);
        resposta = (String) params.get(MessageTag.TAG_RESPOSTA);
        grupo = (Long) params.get(MessageTag.TAG_GRUPO);
    }

    @Override
    public String toString() {
        // Prints all seven fields, including the answer text.
        return "SenderRespostaChangeMessage ["
                + " ComandoId=" + comandoId
                + " EnvioId=" + envioId
                + " UsuarioDestino=" + usuarioDestino
                + " Resposta=" + resposta          
                + " Origem=" + origem
                + " IdOrigem=" + idOrigem
                + " Grupo=" + grupo
                + " ]";
    }
}
