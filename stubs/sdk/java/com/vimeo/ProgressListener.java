/*
 * Stand-in do cliente Vimeo (com.vimeo): ouvinte do upload de um vídeo (Vimeo.Videos.uploadVideo).
 */
package com.vimeo;

public interface ProgressListener {

	/** O vídeo foi criado: seu id (o que uploadVideo aceita para retomar o upload) e seu id privado. */
	void onUploadStarted(String videoId, String privateId);

	void onUploadProgress(long bytesWritten, long totalBytes);

	void onUploadEnded();
}
