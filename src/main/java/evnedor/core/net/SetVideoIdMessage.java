/*
 * Sets a video id for a storage, together with a hash, a Vimeo private id and a clip type.
 * encodeData sends the clip type as the value returned by getValue, and decodeData turns it back
 * into a ClipType through ClipType.get.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;
import evnedor.core.enums.ClipType;

import java.util.Map;

@Deprecated
public class SetVideoIdMessage extends Message
{
	private long storage;
	private String id;
	private String hash;
	private String vimeoPrivateId;
	private ClipType tipo;
	
	public SetVideoIdMessage()
	{
		
	}
	
	public SetVideoIdMessage(long storage, String id, String hash,
		String vimeoPrivateId, ClipType tipo)
	{
		this.storage = storage;
		this.id = id;
		this.hash = hash;
		this.vimeoPrivateId = vimeoPrivateId;
		this.tipo = tipo;
	}

	@Override
	public MessageType getType() {
		return MessageType.SET_VIDEO_ID;
	}
	
	public long getStorage() {
		return storage;
	}

	public String getId() {
		return id;
	}

	public String getHash() {
		return hash;
	}

	public String getVimeoPrivateId() {
		return vimeoPrivateId;
	}

	public ClipType getTipo() {
		return tipo;
	}

	@Override
	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(MessageTag.TAG_STORAGE, storage);
		params.put(MessageTag.TAG_ID, id);
		params.put(MessageTag.TAG_HASH, hash);
		params.put(MessageTag.TAG_VIMEO_PRIVATE_ID, vimeoPrivateId);		
		// tipo must not be null here, because getValue is called on it.
		params.put(MessageTag.TAG_CLIP_TYPE, tipo.getValue());
	}

	@Override
	protected void decodeData(Map<MessageTag, Object> params) {
		// 1 is passed as the fallback for storage here, whereas SenderPostClipMessage passes 0.
		storage = NumberUtils.toLong(params.get(MessageTag.TAG_STORAGE), 1L);
		id = (String)params.get(MessageTag.TAG_ID);
		hash = (String)params.get(MessageTag.TAG_HASH);
		vimeoPrivateId = (String)params.get(MessageTag.TAG_VIMEO_PRIVATE_ID);
		// A map without the clip type tag decodes as YOUTUBE_VIDEO; when the tag is present, its
		// value is cast to Byte before the lookup.
		tipo = params.containsKey(MessageTag.TAG_CLIP_TYPE) ? ClipType.get((Byte)params.get(MessageTag.TAG_CLIP_TYPE)) : ClipType.YOUTUBE_VIDEO;
	}
	
	@Override
	public String toString() {
		return "SetVideoIdMessage [" +
			" Storage=" + storage +
			" Id=" + id +
			" Hash=" + hash +
			" VimeoPrivateId=" + vimeoPrivateId +
			" Tipo=" + tipo +
			" ]";
	}
}
