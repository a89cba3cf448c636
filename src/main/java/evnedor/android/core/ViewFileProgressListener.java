package evnedor.android.core;

/**
 * Progresso do download de um arquivo que vai ser aberto.
 */
public interface ViewFileProgressListener {

	void onDownloadConnecting();

	/**
	 * @param length tamanho do arquivo em bytes; 0 ou menos quando desconhecido
	 */
	void onDownloadStart(long length);

	/**
	 * @param read bytes lidos até agora
	 */
	void onDownloadProgress(long read);
}
