package evnedor.core.enums;

import evnedor.commons.types.IntEnumValue;

/**
 * Each constant is a single bit in an int mask, so one user can hold several advanced roles at
 * once.
 */
public enum UsuarioTipoAvancado implements IntEnumValue{
	
	INTERNO				(0x00000001),
	
	JEDI_MASTER			(0x00000002),
	
	CS					(0x00000004),
	
	SQL					(0x00000008),

	JEDI_KNIGHT			(0x00000010),
	
	VENDEDOR          	(0x00000020),
	
	VENDEDOR_MASTER   	(0x00000040),
	
	CANAL_1           	(0x00000080),
	
	ADMIN_RECADOS     	(0x00000100),
	
	ADMIN_M3I         	(0x00000200),
	
	ADMIN_REP_TEMPLATES	(0x00000400), // Usuário Administrador do REP (Registrador Eletrônico de Ponto) num sistema Web com Modelo de Template Biométrico
	
	ISM					(0x00000800),

	ADMIN_TEMPLATES_PROPOSTAS (0x00001000); //Acesso a edição de Templates das Propostas de Contrato; 

	private final int value;
	
	UsuarioTipoAvancado(int value){
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}	
	
	/**
	 * True if any bit is shared, not only when all bits are set.
	 */
	public boolean match(int tipo) {
        return (tipo & value) != 0;
    }
	
	/**
	 * Builds a new array on every call, so callers may change it. Combined mask: 0x20 | 0x40 |
	 * 0x80 = 0xE0.
	 */
	public static UsuarioTipoAvancado[] getTiposVendedores() {
		return new UsuarioTipoAvancado[]{ VENDEDOR, VENDEDOR_MASTER, CANAL_1 };
	}
}
