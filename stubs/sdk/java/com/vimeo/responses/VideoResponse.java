/*
 * Stand-in do cliente Vimeo (com.vimeo): um vídeo como a API o descreve (id, id privado, se pode ser
 * reproduzido, estado da conversão e quanto do upload já chegou).
 */
package com.vimeo.responses;

import com.vimeo.enums.TranscodeStatus;

import com.google.gson.JsonObject;

/**
 * Parsed once from the JSON: a missing is_playable gives false, a missing transcode status gives a
 * non-null Transcode with a null status, and a missing upload gives offset 0.
 */
public class VideoResponse {

	private final String id;
	private final String privateId;
	private final boolean playable;
	private final Transcode transcode;
	private final long uploadOffset;

	public VideoResponse(JsonObject json) {
		id = json.get("id").getAsString();
		privateId = json.has("private_id") && !json.get("private_id").isJsonNull() ? json.get("private_id").getAsString() : null;
		playable = json.has("is_playable") && json.get("is_playable").getAsBoolean();
		JsonObject t = json.has("transcode") ? json.getAsJsonObject("transcode") : null;
		transcode = new Transcode(t != null && t.has("status") && !t.get("status").isJsonNull() ? TranscodeStatus.get(t.get("status").getAsString()) : null);
		uploadOffset = json.has("upload") ? json.getAsJsonObject("upload").get("offset").getAsLong() : 0;
	}

	public String getId() {
		return id;
	}

	public String getPrivateId() {
		return privateId;
	}

	public boolean isPlayable() {
		return playable;
	}

	public Transcode getTranscode() {
		return transcode;
	}

	public long getUploadOffset() {
		return uploadOffset;
	}

	public static class Transcode {
		private final TranscodeStatus status;

		Transcode(TranscodeStatus status) {
			this.status = status;
		}

		public TranscodeStatus getStatus() {
			return status;
		}
	}
}
