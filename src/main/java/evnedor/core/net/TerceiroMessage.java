/*
 * Carries a Terceiro record linked to an aluno and a criadorResponsavel: name, cpf and contact
 * strings, a relacao, an authorization tipo, a photo as raw bytes and a permissoes int. The sender
 * fills it through the twelve-argument constructor. encodeData puts each field under a tag, and
 * decodeData reads them back, restoring tipo from an Integer code through
 * TerceiroTipoAutorizacao.get.
 */
package evnedor.core.net;

import static evnedor.core.net.MessageTag.*;

import evnedor.commons.utils.NumberUtils;
import evnedor.core.enums.TerceiroTipoAutorizacao;

import java.util.Map;

public class TerceiroMessage extends Message
{
	private long r;
	private long id;
	private long aluno;
	private long criadorResponsavel;
	private String nome;
	private String cpf;
	private String email;
	private String celular;
	private String relacao;
	private TerceiroTipoAutorizacao tipo;
	/**
	 * The array reference given to the constructor is stored and returned by getFoto as is, with
	 * no copy.
	 */
	private byte[] foto;
	private int permissoes;	
	
	public TerceiroMessage()
	{
		
	}
	
	public TerceiroMessage(long r, long id, long aluno, long criadorResponsavel, String nome,
		String cpf, String email, String celular, String relacao,
		TerceiroTipoAutorizacao tipo, byte[] foto, int permissoes)
	{
		this.r = r;
		this.id = id;
		this.aluno = aluno;
		this.criadorResponsavel = criadorResponsavel;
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
		return MessageType.TERCEIRO;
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

	public long getCriadorResponsavel() {
		return criadorResponsavel;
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

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(TAG_R, r);
		params.put(TAG_ID, id);
		params.put(TAG_ALUNO, aluno);		
		params.put(TAG_NOME, nome);
		params.put(TAG_CPF, cpf);
		params.put(TAG_EMAIL, email);
		params.put(TAG_CELULAR, celular);
		params.put(TAG_RELACAO, relacao);		
		params.put(TAG_TIPO, tipo);
		params.put(TAG_FOTO, foto);
		params.put(TAG_PERMISSOES, permissoes);		
		// criadorResponsavel is written under TAG_RESPONSAVEL rather than under a tag of its own
		// name, and decodeData reads it from that same tag.
		params.put(TAG_RESPONSAVEL, criadorResponsavel);
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		r = (Long)params.get(TAG_R);
		id = (Long)params.get(TAG_ID);
		aluno = (Long)params.get(TAG_ALUNO);
		// Only this long goes through NumberUtils.toLong; r, id and aluno are cast straight to
		// Long, so those tags must be present with Long values or decoding throws.
		criadorResponsavel = NumberUtils.toLong(params.get(TAG_RESPONSAVEL));
		nome = (String)params.get(TAG_NOME);
		cpf = (String)params.get(TAG_CPF);
		email = (String)params.get(TAG_EMAIL);
		celular = (String)params.get(TAG_CELULAR);
		relacao = (String)params.get(TAG_RELACAO);
		tipo = TerceiroTipoAutorizacao.get((Integer)params.get(TAG_TIPO));
		foto = (byte[])params.get(TAG_FOTO);
		// Unboxed from Integer, so a missing TAG_PERMISSOES throws NullPointerException.
		permissoes = (Integer)params.get(TAG_PERMISSOES);
	}
	
	/**
	 * Prints every field except foto.
	 */
	@Override
	public String toString() {
		return "TerceiroMessage [" +
			" R=" + r +
			" Id=" + id +
			" Aluno=" + aluno +
			" CriadorResponsavel=" + criadorResponsavel +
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
