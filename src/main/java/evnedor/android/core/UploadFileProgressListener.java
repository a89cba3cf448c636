package evnedor.android.core;

/**
 * Progresso do envio de um arquivo ao armazenamento.
 */
public interface UploadFileProgressListener {

	/**
	 * @param progress percentual enviado, de 0 a 100
	 */
	void onUploadFileProgress(int progress);
}
