/*
 * Deprecated request that names a clip by r, a data string, a storage number, a ClipType and
 * vimeoPrivateId. The data string is returned by both getHash and getId. The three-argument
 * constructor delegates with storage 0 and a null vimeoPrivateId.
 */
package evnedor.core.net;

import evnedor.commons.utils.NumberUtils;
import evnedor.core.enums.ClipType;

import java.util.Map;

@Deprecated
public class GetVideoIdMessage extends Message {
	
	private long r;
	private String data;
	private long storage;
	private ClipType tipo;
	private String vimeoPrivateId;

	public GetVideoIdMessage() {
	}

	public GetVideoIdMessage(long r, String hash, ClipType tipo) {
		this(r, hash, 0, tipo, null);
	}

	public GetVideoIdMessage(long r, String data, long storage, ClipType tipo, String vimeoPrivateId) {
		super();
		this.r = r;
		this.data = data;
		this.storage = storage;
		this.tipo = tipo;
		this.vimeoPrivateId = vimeoPrivateId;
	}

	@Override
	public MessageType getType() {
		return MessageType.GET_VIDEO_ID;
	}

	public long getR() {
		return r;
	}

	public String getHash() {
		return data;
	}

	public String getId() {
		return data;
	}

	public long getStorage() {
		return storage;
	}

	public ClipType getTipo() {
		return tipo;
	}
	
	public String getVimeoPrivateId() {
		return vimeoPrivateId;
	}

	protected void encodeData(Map<MessageTag, Object> params) {
		params.put(MessageTag.TAG_R, r);
		params.put(MessageTag.TAG_DATA, data);
		params.put(MessageTag.TAG_STORAGE, storage);
		// A null tipo is sent as the value of YOUTUBE_VIDEO. The type travels as its getValue
		// number, not as the enum.
		params.put(MessageTag.TAG_CLIP_TYPE, (tipo == null ? ClipType.YOUTUBE_VIDEO : tipo).getValue());
		params.put(MessageTag.TAG_VIMEO_PRIVATE_ID, vimeoPrivateId);
	}

	protected void decodeData(Map<MessageTag, Object> params) {
		// The value is cast to Long and unboxed, so a missing TAG_R throws NullPointerException.
		r = (Long) params.get(MessageTag.TAG_R);
		data = (String) params.get(MessageTag.TAG_DATA);
		// An absent storage tag decodes to 1. A message built by the short constructor still
		// round-trips as 0, because encodeData always writes the tag.
		storage = NumberUtils.toLong(params.get(MessageTag.TAG_STORAGE), 1);
		// A present clip type must be a Byte for ClipType.get. A missing tag decodes to
		// YOUTUBE_VIDEO, the same default encodeData uses for null.
		tipo = params.containsKey(MessageTag.TAG_CLIP_TYPE) ? ClipType.get((Byte) params.get(MessageTag.TAG_CLIP_TYPE)) : ClipType.YOUTUBE_VIDEO;
		vimeoPrivateId = (String) params.get(MessageTag.TAG_VIMEO_PRIVATE_ID);
	}
	

	@Override
	public String toString() {
		return "GetVideoIdMessage [ r=" + r + " data=" + data + " storage=" + storage + " tipo=" + tipo + " vimeoPrivateId=" + vimeoPrivateId + " ]";
	}
}
