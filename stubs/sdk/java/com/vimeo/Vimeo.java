/*
 * Stand-in do cliente Vimeo (com.vimeo): fala HTTP com a parte Vimeo do stand-in do servidor
 * (stubs/backend) no endereço da system property evnedor.vimeo.url (padrão
 * http://127.0.0.1:18080/vimeo/), com o token de acesso do storage. O upload vai em pedaços, com
 * progresso, e pode ser retomado pelo id do vídeo.
 */
package com.vimeo;

import com.vimeo.responses.VideoResponse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Vimeo {

	private final String accessToken;
	private final Videos videos = new Videos();

	public Vimeo(String accessToken) {
		this.accessToken = accessToken;
	}

	public Videos videos() {
		return videos;
	}

	private static String baseUrl() {
		return System.getProperty("evnedor.vimeo.url", "http://127.0.0.1:18080/vimeo/");
	}

	public class Videos {

		/** O vídeo pelo id, com os campos pedidos (fields pode ser null: todos). */
		public VideoResponse getVideo(String id, String fields) throws IOException {
			return new VideoResponse(pede("GET", "videos/" + id + (fields == null ? "" : "?fields=" + URLEncoder.encode(fields, "UTF-8")), null, null, null));
		}

		/**
		 * Envia o arquivo em pedaços de chunkSize bytes. Sem uploadLink cria um vídeo (com o nome dado,
		 * ou o do arquivo) e avisa onUploadStarted; com ele, o id de um vídeo já criado, continua de
		 * onde o upload parou. Retorna o vídeo ao fim do upload.
		 */
		public VideoResponse uploadVideo(File file, String uploadLink, int chunkSize, String name, ProgressListener listener) throws IOException {
			long total = file.length();
			VideoResponse video;
			if (uploadLink == null) {
				JsonObject pedido = new JsonObject();
				pedido.addProperty("name", name != null ? name : file.getName());
				pedido.addProperty("size", total);
				video = new VideoResponse(pede("POST", "videos", "application/json", pedido.toString().getBytes(StandardCharsets.UTF_8), null));
				listener.onUploadStarted(video.getId(), video.getPrivateId());
			} else {
				video = getVideo(uploadLink, null);
			}
			try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
				while (video.getUploadOffset() < total) {
					long offset = video.getUploadOffset();
					byte[] pedaco = new byte[(int) Math.min(chunkSize, total - offset)];
					in.seek(offset);
					in.readFully(pedaco);
					video = new VideoResponse(pede("POST", "videos/" + video.getId() + "/upload", "application/offset+octet-stream", pedaco, offset));
					listener.onUploadProgress(video.getUploadOffset(), total);
				}
			}
			listener.onUploadEnded();
			return video;
		}
	}

	private JsonObject pede(String metodo, String caminho, String tipo, byte[] corpo, Long offset) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + caminho).openConnection();
		conn.setRequestMethod(metodo);
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		conn.setRequestProperty("Authorization", "bearer " + accessToken);
		conn.setRequestProperty("Accept", "application/json");
		if (offset != null)
			conn.setRequestProperty("Upload-Offset", String.valueOf(offset));
		if (corpo != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", tipo);
			conn.setFixedLengthStreamingMode(corpo.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(corpo);
			}
		}
		int status = conn.getResponseCode();
		// 409: o upload está noutro ponto; a resposta traz o vídeo com o offset certo
		try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			String resposta = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (status >= 400 && status != 409)
				throw new IOException("Vimeo " + metodo + " " + caminho + ": " + status + " " + resposta);
			return JsonParser.parseString(resposta).getAsJsonObject();
		}
	}
}
