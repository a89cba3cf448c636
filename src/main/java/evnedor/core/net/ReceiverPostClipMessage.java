/*
 * Carries one clip posting to a receiver as a RECEIVER_POST_CLIP message, with identifiers,
 * content, group data, event data and reminder settings. An instance is either built with the full
 * constructor or created empty and then filled by decodeData. encodeData writes every field into a
 * MessageTag-keyed map, and decodeData reads the fields back from such a map, so both methods must
 * agree on the value type stored under each tag. decodeData rebuilds the clip type, group type and
 * status from numeric values through their get lookups, and gives three reminder fields defaults
 * when their tags are absent.
 */
package evnedor.core.net;

import evnedor.commons.utils.DateUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.EventoLembreteTipo;
import evnedor.core.enums.GrupoTipo;

import java.util.Date;
import java.util.Map;

public class ReceiverPostClipMessage extends Message
{
	private long comandoId;
	private long envioId;
	private long clipId;
	private long usuarioOrigem;
    /**
     * Must be non-null before encodeData, which calls getValue on it; decodeData rebuilds it from
     * a Byte through ClipType.get.
     */
    private ClipType tipo;
    private String gDocId;
    private String mensagem;
    private Date data;
    private String hash;
    private long anoLetivo;
    private String opcoes;
    private String remetente;
    private long grupo;
    /**
     * May be null: encodeData then leaves TAG_GRUPO_TIPO out entirely, and decodeData restores
     * null.
     */
    private GrupoTipo grupoTipo;
    private String grupoNome;
    private boolean cabecalhoEvento;
    private Date eventoData;
    private ClipStatus status;
    private boolean lembrete;
    private String eventoLocAddress;
    private String escolaNome;
    private boolean showNotification;
    /**
     * decodeData substitutes EventoLembreteTipo.getDefault() when TAG_LEMBRETES is absent.
     */
    private int lembretes;
    /**
     * decodeData substitutes DateUtils.getTime(7, 0, 0) when TAG_LEMBRETE_HORARIO_SEMANA is
     * absent.
     */
    private Date lembreteHorarioSemana;
    /**
     * decodeData substitutes DateUtils.getTime(10, 0, 0) when TAG_LEMBRETE_HORARIO_FIM is absent.
     */
    private Date lembreteHorarioFim;
    private long responsavel;

    /**
     * Stores all 26 arguments as given, with no checks, in field declaration order; the four
     * leading long ids can be swapped without any error. Date arguments are kept by reference, so
     * later changes to them show through the getters.
     */
    public ReceiverPostClipMessage(
    		long comandoId,
    		long envioId,
    		long clipId,
    		long usuarioOrigem,
    		ClipType tipo,
    		String gDocId,
    		String mensagem, 
    		Date data, 
    		String hash, 
    		long anoLetivo, 
    		String opcoes, 
    		String remetente, 
    		long grupo, 
    		GrupoTipo grupoTipo,
    		String grupoNome,
    		boolean cabecalhoEvento, 
    		Date eventoData, 
    		ClipStatus status,
    		boolean lembrete,
    		String eventoLocAddress,
    		String escolaNome,
    		boolean showNotification,
    		int lembretes,
    		Date lembreteHorarioSemana,
    		Date lembreteHorarioFim,
    		long responsavel
    		)
    {
    	this.comandoId = comandoId;
    	this.envioId = envioId;
    	this.clipId = clipId;
    	this.usuarioOrigem = usuarioOrigem;
    	this.tipo = tipo;
    	this.gDocId = gDocId;
        this.mensagem = mensagem;
        this.data = data;
        this.hash = hash;
        this.anoLetivo = anoLetivo;
        this.opcoes = opcoes;
        this.remetente = remetente;
        this.grupo = grupo;
        this.grupoTipo = grupoTipo;
        this.grupoNome = grupoNome;
        this.cabecalhoEvento = cabecalhoEvento;
        this.eventoData = eventoData;
        this.status = status;
        this.lembrete = lembrete;
        this.eventoLocAddress = eventoLocAddress;
        this.escolaNome = escolaNome; 
        this.showNotification = showNotification;
        this.lembretes = lembretes;
        this.lembreteHorarioSemana = lembreteHorarioSemana;
        this.lembreteHorarioFim = lembreteHorarioFim;
        this.responsavel = responsavel;
    }
    
    /**
     * Leaves every field at its Java default (0, false or null) until decodeData assigns it.
     */
    public ReceiverPostClipMessage()
    {
    }
    
    @Override
    public MessageType getType()
    {
        return MessageType.RECEIVER_POST_CLIP;
    }

	public long getComandoId() {
		return comandoId;
	}

	public long getEnvioId() {
		return this.envioId;
	}
	
	public long getClipId()
	{
		return this.clipId;
	}
	
	public long getUsuarioOrigem()
	{
		return this.usuarioOrigem;
	}
	
	public ClipType getTipo()
	{
	    return tipo;
	}

    public String getGDocId()
    {
        return gDocId;
    }
    
    public String getMensagem()
	{
		return mensagem;
	}

	public Date getData()
	{
		return data;
	}
	
	public String getHash()
	{
		return hash;
	}

	public long getAnoLetivo()
	{
		return anoLetivo;
	}

	public String getOpcoes()
	{
		return opcoes;
	}
	
	public String getRemetente()
	{
		return remetente;
	}

	public long getGrupo()
	{
		return grupo;
	}

	public GrupoTipo getGrupoTipo()
	{
		return grupoTipo;
	}

	
	public String getGrupoNome() 
	{
		return grupoNome;
	}

	public boolean isCabecalhoEvento()
	{
		return cabecalhoEvento;
	}

	public Date getEventoData()
	{
		return eventoData;
	}

	public ClipStatus getStatus() {
		return status;
	}

    public boolean isLembrete() {
        return lembrete;
    }

	public String getEventoLocAddress() { return eventoLocAddress; }

	public String getEscolaNome() { return escolaNome; }

	public boolean isShowNotification() { return showNotification; }

	public int getLembretes() {
		return lembretes;
	}

	public Date getLembreteHorarioSemana() {
		return lembreteHorarioSemana;
	}

	public Date getLembreteHorarioFim() {
		return lembreteHorarioFim;
	}

	public long getResponsavel() { return this.responsavel; 	}

	/**
	 * Most values go in unchanged, but tipo is written as tipo.getValue() and grupoTipo as its
	 * ordinal. Any change to a tag or a value type here must be mirrored in decodeData.
	 */
	@Override
    protected void encodeData(Map<MessageTag, Object> params)
    {
		params.put(MessageTag.TAG_COMANDO_ID, this.comandoId);
		params.put(MessageTag.TAG_ENVIO_ID, this.envioId);
		params.put(MessageTag.TAG_CLIP_ID, this.clipId);
		params.put(MessageTag.TAG_USUARIO_ORIGEM, this.usuarioOrigem);
        // Throws NullPointerException when tipo is null, because getValue is called without a
        // check.
        params.put(MessageTag.TAG_CLIP_TYPE, this.tipo.getValue());
        params.put(MessageTag.TAG_GDOC_ID, this.gDocId);
        params.put(MessageTag.TAG_MENSAGEM, this.mensagem);
        params.put(MessageTag.TAG_DATA, this.data);
        params.put(MessageTag.TAG_HASH, this.hash);
        params.put(MessageTag.TAG_ANO_LETIVO, this.anoLetivo);
        params.put(MessageTag.TAG_OPCOES, this.opcoes);
        params.put(MessageTag.TAG_REMETENTE, this.remetente);
        params.put(MessageTag.TAG_GRUPO, this.grupo);
        // Skipping the put, rather than storing null, lets decodeData detect an absent group type
        // with containsKey.
        if (this.grupoTipo != null)
            params.put(MessageTag.TAG_GRUPO_TIPO, this.grupoTipo.ordinal());
		params.put(MessageTag.TAG_GRUPO_NOME, this.grupoNome);
        params.put(MessageTag.TAG_CABECALHO_EVENTO, this.cabecalhoEvento); 
        params.put(MessageTag.TAG_EVENTO_DATA, this.eventoData);
        params.put(MessageTag.TAG_STATUS, this.status);
        params.put(MessageTag.TAG_LEMBRETE, this.lembrete);
        params.put(MessageTag.TAG_EVENTO_LOC_ADDRESS, this.eventoLocAddress);
        params.put(MessageTag.TAG_ESCOLA_NOME, this.escolaNome);
        params.put(MessageTag.TAG_SHOW_NOTIFICATION, this.showNotification);
        params.put(MessageTag.TAG_LEMBRETES, this.lembretes);
        params.put(MessageTag.TAG_LEMBRETE_HORARIO_SEMANA, this.lembreteHorarioSemana);
        params.put(MessageTag.TAG_LEMBRETE_HORARIO_FIM, this.lembreteHorarioFim);
		params.put(MessageTag.TAG_RESPONSAVEL_ID, this.responsavel);
    }

    /**
     * Each Long or Boolean cast is unboxed into a primitive field, so a missing tag for comandoId,
     * envioId, clipId, usuarioOrigem, anoLetivo, grupo, cabecalhoEvento, lembrete,
     * showNotification or responsavel throws NullPointerException. String and Date fields simply
     * become null when their tag is absent.
     */
    @Override
    protected void decodeData(Map<MessageTag, Object> params)
    {
        this.comandoId = (Long) params.get(MessageTag.TAG_COMANDO_ID);
        this.envioId = (Long) params.get(MessageTag.TAG_ENVIO_ID);
        this.clipId = (Long) params.get(MessageTag.TAG_CLIP_ID);
        this.usuarioOrigem = (Long) params.get(MessageTag.TAG_USUARIO_ORIGEM);
        // Expects a Byte under TAG_CLIP_TYPE; a number boxed as any other type fails the cast with
        // ClassCastException.
        this.tipo = ClipType.get((Byte) params.get(MessageTag.TAG_CLIP_TYPE));
        this.gDocId = (String) params.get(MessageTag.TAG_GDOC_ID);
        this.mensagem = (String) params.get(MessageTag.TAG_MENSAGEM);
        this.data = (Date) params.get(MessageTag.TAG_DATA);
        this.hash = (String) params.get(MessageTag.TAG_HASH);
        this.anoLetivo = (Long) params.get(MessageTag.TAG_ANO_LETIVO);
        this.opcoes = (String) params.get(MessageTag.TAG_OPCOES);
        this.remetente = (String) params.get(MessageTag.TAG_REMETENTE);
        this.grupo = (Long) params.get(MessageTag.TAG_GRUPO);
        // Read as an Integer to match the ordinal written by encodeData. When the tag was left
        // out, grupoTipo stays null.
        this.grupoTipo = params.containsKey(MessageTag.TAG_GRUPO_TIPO) ? GrupoTipo.get((Integer) params.get(MessageTag.TAG_GRUPO_TIPO)) : null;
		this.grupoNome = (String) params.get(MessageTag.TAG_GRUPO_NOME);
        this.cabecalhoEvento = (Boolean) params.get(MessageTag.TAG_CABECALHO_EVENTO);
        this.eventoData = (Date) params.get(MessageTag.TAG_EVENTO_DATA);
        // Expects an Integer under TAG_STATUS; any other stored type fails the cast.
        this.status = ClipStatus.get((Integer) params.get(MessageTag.TAG_STATUS));
        this.lembrete = (Boolean) params.get(MessageTag.TAG_LEMBRETE);
        this.eventoLocAddress = (String) params.get(MessageTag.TAG_EVENTO_LOC_ADDRESS);
        this.escolaNome = (String) params.get(MessageTag.TAG_ESCOLA_NOME);
        this.showNotification = (Boolean) params.get(MessageTag.TAG_SHOW_NOTIFICATION);
        // The check is containsKey, not null, so the default applies only when the tag is absent;
        // a key mapped to null fails when it is unboxed into the int field.
        this.lembretes = params.containsKey(MessageTag.TAG_LEMBRETES) ?
                (Integer) params.get(MessageTag.TAG_LEMBRETES) :
                EventoLembreteTipo.getDefault();
        // Uses the same presence test. A map without this tag yields DateUtils.getTime(7, 0, 0),
        // while a key mapped to null leaves the field null, because no unboxing happens.
        this.lembreteHorarioSemana = params.containsKey(MessageTag.TAG_LEMBRETE_HORARIO_SEMANA) ?
                (Date) params.get(MessageTag.TAG_LEMBRETE_HORARIO_SEMANA) :
                DateUtils.getTime(7, 0, 0);
        this.lembreteHorarioFim = params.containsKey(MessageTag.TAG_LEMBRETE_HORARIO_FIM) ?
                (Date) params.get(MessageTag.TAG_LEMBRETE_HORARIO_FIM) :
                DateUtils.getTime(10, 0, 0);
		this.responsavel = (Long) params.get(MessageTag.TAG_RESPONSAVEL_ID);
    }

	/**
	 * Prints every field except lembretes, lembreteHorarioSemana and lembreteHorarioFim, under the
	 * label ReceiveClipMessage; null values appear as the text null.
	 */
	@Override
	public String toString()
	{
		return "ReceiveClipMessage ["
				+ " ComandoId=" + comandoId
				+ " EnvioId=" + envioId
				+ " ClipId=" + clipId
				+ " UsuarioOrigem=" + usuarioOrigem
				+ " Tipo=" + tipo
                + " GDocId=" + gDocId
                + " Mensagem=" + mensagem
                + " Data=" + data
                + " Hash=" + hash
                + " AnoLetivo=" + anoLetivo
                + " Opcoes=" + opcoes
                + " Remetente=" + remetente
                + " Grupo=" + grupo
                + " GrupoTipo=" + grupoTipo
                + " GrupoNome=" + grupoNome
                + " CabecalhoEvento=" + cabecalhoEvento
                + " EventoData=" + eventoData
                + " Status=" + status
                + " Lembrete=" + lembrete	
                + " EventoLocAddress=" + eventoLocAddress
                + " EscolaNome=" + escolaNome
                + " ShowNotification=" + showNotification
				+ " Responsavel=" + responsavel
				+ " ]";
	}
}
