package evnedor.commons.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Date;

public class JsonUtils {

	/**
	 * Converte um parâmetro de comando em JSON. Date vai como milissegundos (como em
	 * UrlUtils.paramToString); um JsonElement vai como está.
	 */
	public static JsonElement toJsonElement(Object value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		} else if (value instanceof JsonElement) {
			return (JsonElement) value;
		} else if (value instanceof Number) {
			return new JsonPrimitive((Number) value);
		} else if (value instanceof String) {
			return new JsonPrimitive((String) value);
		} else if (value instanceof Boolean) {
			return new JsonPrimitive((Boolean) value);
		} else if (value instanceof Date) {
			return new JsonPrimitive(((Date) value).getTime());
		} else {
			throw new RuntimeException("Tipo não suportado: " + value.getClass());
		}
	}

	/**
	 * Valor texto do campo, ou null quando ausente ou nulo no JSON.
	 */
	public static String getString(JsonObject object, String name) {
		return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
	}
}
