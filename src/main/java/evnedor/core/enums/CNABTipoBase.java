package evnedor.core.enums;

/**
 * Layout base de um arquivo CNAB: registros de 240 ou de 400 posições.
 */
public enum CNABTipoBase {
	CNAB_240,
	CNAB_400
}
