/*
 * Carries a clip post from a sender as a flat map keyed by MessageTag. encodeData writes every
 * field under its own tag, and decodeData reads them back, rebuilding the enums from numeric codes
 * and reading the optional long values through NumberUtils.toLong. The class has no setters and no
 * field constructor, so its fields are only ever filled by decodeData on an instance built with
 * the default constructor. getType marks the message as SENDER_POST_CLIP.
 */
package evnedor.core.net;

import static evnedor.core.net.MessageTag.*;

import evnedor.commons.utils.NumberUtils;
import evnedor.core.enums.ClipStatus;
import evnedor.core.enums.ClipType;
import evnedor.core.enums.FeedType;

import java.util.Date;
import java.util.Map;

@Deprecated
public class SenderPostClipMessage extends Message
{
	private String origem;
	private long idOrigem;
	private ClipType tipo;
	private String mensagem;
	private Date data;
	private boolean responsavel;
	private long grupo;
	private long aluno;
	private FeedType feedType;
	private String hash;
	private ClipStatus status;
	private String motivo;
	private String gDocId;
	private String turmas;
	/**
	 * Set only in decodeData: it takes the decoded tag value, and becomes 1 when that value is 0
	 * and gDocId is present.
	 */
	private long storage;
	private long responsavelId;
	private long categoria;
	private long agrupamento;
	private String vimeoPrivateId;

	@Override
	public MessageType getType() {
		return MessageType.SENDER_POST_CLIP;
	}

	public String getOrigem() {
		return origem;
	}

	public long getIdOrigem() {
		return idOrigem;
	}

	public ClipType getTipo() {
		return tipo;
	}

	public String getMensagem() {
		return mensagem;
	}

	public Date getData() {
		return data;
	}

	public boolean isResponsavel() {
		return responsavel;
	}

	public long getGrupo() {
		return grupo;
	}

	public long getAluno() {
		return aluno;
	}

	public FeedType getFeedType() {
		return feedType;
	}

	public String getHash() {
		return hash;
	}

	public ClipStatus getStatus() {
		return status;
	}

	public String getMotivo() {
		return motivo;
	}

	public String getGDocId() {
		return gDocId;
	}

	public String getTurmas() {
		return turmas;
	}

	public long getStorage() {
		return storage;
	}

	public long getResponsavelId() {
		return responsavelId;
	}

	public long getCategoria() {
		return categoria;
	}

	public long getAgrupamento() {
		return agrupamento;
	}

	public String getVimeoPrivateId() {
		return vimeoPrivateId;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(TAG_ORIGEM, origem);
		params.put(TAG_ID_ORIGEM, idOrigem);
		params.put(TAG_CLIP_TYPE, tipo);		
		params.put(TAG_MENSAGEM, mensagem);
		params.put(TAG_DATA, data);
		params.put(TAG_RESPONSAVEL, responsavel);
		params.put(TAG_GRUPO, grupo);
		params.put(TAG_ALUNO, aluno);
		params.put(TAG_FEED_TYPE, feedType);
		params.put(TAG_HASH, hash);
		params.put(TAG_STATUS, status);
		params.put(TAG_MOTIVO, motivo);
		params.put(TAG_GDOC_ID, gDocId);
		params.put(TAG_TURMAS, turmas);
		params.put(TAG_STORAGE, storage);
		params.put(TAG_RESPONSAVEL_ID, responsavelId);
		params.put(TAG_CATEGORIA, categoria);
		params.put(TAG_AGRUPAMENTO, agrupamento);
		params.put(TAG_VIMEO_PRIVATE_ID, vimeoPrivateId);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		origem = (String)params.get(TAG_ORIGEM);
		// Required longs are unboxed straight from the map, so a missing tag throws
		// NullPointerException and a value of another wrapper type throws ClassCastException; the
		// same holds for grupo and aluno below.
		idOrigem = (Long)params.get(TAG_ID_ORIGEM);
		// ClipType is rebuilt from a Byte code, while FeedType and ClipStatus below are rebuilt
		// from Integer codes.
		tipo = ClipType.get((Byte)params.get(TAG_CLIP_TYPE));
		mensagem = (String)params.get(TAG_MENSAGEM);
		data = (Date)params.get(TAG_DATA);
		// Unboxing a Boolean, so TAG_RESPONSAVEL must be present or decoding throws.
		responsavel = (Boolean)params.get(TAG_RESPONSAVEL);
		grupo = (Long)params.get(TAG_GRUPO);
		aluno = (Long)params.get(TAG_ALUNO);
		feedType = FeedType.get((Integer)params.get(TAG_FEED_TYPE));
		hash = (String)params.get(TAG_HASH);
		status = ClipStatus.get((Integer)params.get(TAG_STATUS));
		motivo = (String)params.get(TAG_MOTIVO);
		gDocId = (String)params.get(TAG_GDOC_ID);
		turmas = (String)params.get(TAG_TURMAS);
		
		// Without a storage value, a clip with a document id falls back to storage 1
		storage = NumberUtils.toLong(params.get(TAG_STORAGE), 0L);
		// An explicit 0 is treated like a missing tag: storage 0 with gDocId set gives 1, storage
		// 3 stays 3, and storage 0 without gDocId stays 0.
		if (storage == 0 && gDocId != null)
			storage = 1;
		
		// These three longs pass 0 as the fallback to NumberUtils.toLong, unlike the longs above,
		// which are cast directly.
		responsavelId = NumberUtils.toLong(params.get(TAG_RESPONSAVEL_ID), 0L);
		categoria = NumberUtils.toLong(params.get(TAG_CATEGORIA), 0L);
		agrupamento = NumberUtils.toLong(params.get(TAG_AGRUPAMENTO), 0L);
		vimeoPrivateId = (String)params.get(TAG_VIMEO_PRIVATE_ID);
	}
	
	/**
	 * Prints every field on one line for logging.
	 */
	@Override
	public String toString() {
		return "PostClipMessage [" +
			" Origem=" + origem +
			" IdOrigem=" + idOrigem +
			" Tipo=" + tipo +
			" Mensagem=" + mensagem +
			" Data=" + data +
			" Responsavel=" + responsavel +
			" Grupo=" + grupo +
			" Aluno=" + aluno +
			" FeedType=" + feedType +
			" Hash=" + hash +
			" Status=" + status +
			" Motivo=" + motivo +
			" GDocId=" + gDocId +
			" Turmas=" + turmas +
			" Storage=" + storage +
			" ResponsavelId=" + responsavelId +
			" Categoria=" + categoria +
			" Agrupamento=" + agrupamento +
			" VimeoPrivateId=" + vimeoPrivateId +
			" ]";
	}
}
