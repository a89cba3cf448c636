package evnedor.commons.utils;

/**
 * Compara um objeto com um valor de outro tipo (por exemplo, um aluno com o seu id).
 */
public interface ValueComparator<T, V> {

	boolean equals(T obj, V value);
}
