package evnedor.commons.utils;

/**
 * Converte um objeto no texto usado por StringUtils.toString/abbreviate.
 */
public interface StringConverter<T> {

	String toString(T obj);
}
