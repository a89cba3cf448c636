package evnedor.commons.utils;

import java.io.File;

/**
 * FileUtils do commons-io (readFileToByteArray, writeByteArrayToFile, copyInputStreamToFile etc.)
 * com as operações próprias do app.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	/**
	 * Apaga o arquivo (ou diretório) sem lançar exceção; null ou inexistente não faz nada. Ao
	 * contrário do commons-io, não falha quando o arquivo não existe.
	 */
	public static File delete(File file) {
		deleteQuietly(file);
		return file;
	}

	public static void delete(String path) {
		if (path != null) {
			delete(new File(path));
		}
	}

	/**
	 * Extensão sem o ponto: "x.pdf" dá "pdf"; um nome sem extensão dá defaultExtension.
	 */
	public static String getFileExtensionWithoutDot(String fileName, String defaultExtension) {
		String extension = org.apache.commons.io.FilenameUtils.getExtension(fileName);
		return StringUtils.isEmpty(extension) ? defaultExtension : extension;
	}
}
