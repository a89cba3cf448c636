package evnedor.commons.utils;

/**
 * ObjectUtils do commons-lang3 (defaultIfNull etc.) no pacote evnedor.commons.utils.
 */
public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}
