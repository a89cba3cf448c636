package evnedor.commons.types;

/**
 * Enum cujo valor gravado (e enviado nas mensagens) é um byte próprio, não o ordinal.
 */
public interface ByteEnumValue {

	byte getValue();
}
