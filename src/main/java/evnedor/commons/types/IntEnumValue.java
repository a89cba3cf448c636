package evnedor.commons.types;

/**
 * Enum cujo valor gravado (e enviado nas mensagens) é um int próprio, não o ordinal.
 */
public interface IntEnumValue {

	int getValue();
}
